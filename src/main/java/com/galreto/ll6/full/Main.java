/*
 * Declares an activity that takes all its behaviour from LoaderActivity.
 */
package com.galreto.ll6.full;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
