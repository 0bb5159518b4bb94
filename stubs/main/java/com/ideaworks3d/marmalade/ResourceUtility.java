package com.ideaworks3d.marmalade;

/**
 * Stand-in for the Marmalade engine's resource lookup: the id of the app's resource of the given
 * type ("string", "style", ...) and name, 0 when there is none.
 */
public class ResourceUtility
{
    public static int getResId(String type, String name)
    {
        LoaderActivity activity = LoaderActivity.m_Activity;
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
