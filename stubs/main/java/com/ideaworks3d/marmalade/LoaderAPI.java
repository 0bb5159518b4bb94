package com.ideaworks3d.marmalade;

/**
 * Stand-in for the Marmalade engine's loader API: hands out the running loader activity.
 */
public class LoaderAPI
{
    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }
}
