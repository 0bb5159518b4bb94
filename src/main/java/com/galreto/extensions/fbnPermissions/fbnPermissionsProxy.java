/*
 * Runs a transparent activity that asks for permission to write external storage and finishes
 * itself once the permission is granted or already held. onCreate fills static tables of rationale
 * and denial texts once per process, then RequestPermission either finishes at once or shows the
 * system prompt. The answer comes back to onRequestPermissionsResult. A refusal opens a dialog
 * that cannot be cancelled: one button asks again, which comes back to the same callback, and the
 * other finishes the loader activity and ends the process. GetManifestPermission turns the
 * internal request codes into manifest permission names and returns null for unknown codes, in
 * which case the helpers ask for nothing.
 */
package com.galreto.extensions.fbnPermissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.ResourceUtility;

import java.util.HashMap;
import java.util.Map;

public class fbnPermissionsProxy extends AppCompatActivity
{

    /**
     * Used as the request code and as the key into both text maps. It is the only code
     * GetManifestPermission knows, so any other value gives null.
     */
    public final static int MY_WRITE_EXTERNAL_STORAGE = 1; // Write external storage.

    private static String mTAG = "fbnPermissionsProxy";
    /**
     * Static, so every instance shares them and they are built only on the first onCreate. No
     * rationale texts are added, so GetPermissionRationaleText returns null until an entry is put
     * here.
     */
    private static Map<Integer, String> mPermissionRationaleText = null;    // Add permission rationale text in here.
    private static Map<Integer, String> mPermissionDeniedText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(ResourceUtility.getResId("style", "Theme_ProxyTransparent"));
        setTitle("");

        if (mPermissionRationaleText == null)
            mPermissionRationaleText = new HashMap<Integer, String>();
        if (mPermissionDeniedText == null)
        {
            mPermissionDeniedText = new HashMap<Integer, String>();
            // The text is looked up by resource name at run time. For example,
            // GetPermissionDeniedText(1) then returns this string.
            mPermissionDeniedText.put(MY_WRITE_EXTERNAL_STORAGE, getResources().getString(ResourceUtility.getResId("string", "permission_denied_text_1")));
        }

        // Nothing is requested if the permission is already granted, and the proxy finishes.
        RequestPermission(this, MY_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only MY_WRITE_EXTERNAL_STORAGE is handled; any other code does nothing and leaves the
        // proxy open.
        switch (requestCode)
        {
            case MY_WRITE_EXTERNAL_STORAGE:
            {
                // An empty grantResults counts as a refusal and opens the denied dialog.
                // permissions[0] is read only after the length check has passed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(mTAG, "onRequestPermissionsResult " + permissions[0] + " - PERMISSION_GRANTED");
                    Log.d(mTAG, "onRequestPermissionsResult finish proxy activity.");
                    finish();
                }
                else
                {
                    // No permission - do you really need it?
                    ShowPermissoinDeniedDialogue(requestCode, this);
                }
            }
        }
    }

    private static void RequestPermission(final Activity activity, final int myPermission)
    {
        final String permission = GetManifestPermission(myPermission);
        if (permission != null)
        {
            // The check uses the loader activity as context, while the request is made from this
            // proxy so that the answer comes back to its callback.
            if (ContextCompat.checkSelfPermission(LoaderAPI.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                // Just show permission dialogue.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
            }
            else
            {
                // Already granted, so no prompt is shown and the proxy just closes.
                activity.finish();
            }
        }
    }

    private static void ShowPermissionRationaleDialogue(final int myPermission, final Activity activity)
    {
        final String permission = GetManifestPermission(myPermission);
        if (permission != null)
        {
            final String rationaleText = GetPermissionRationaleText(myPermission);
            // With no rationale text for this code, the dialog is skipped and the system prompt is
            // shown directly.
            if (rationaleText == null)
                ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(rationaleText);
                builder.setTitle(activity.getResources().getString(ResourceUtility.getResId("string", "app_name")));
                builder.setPositiveButton("OK", null);
                builder.setCancelable(false);
                // Pressing this button asks again, so the result comes back to
                // onRequestPermissionsResult like a first request.
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private static void ShowPermissoinDeniedDialogue(final int myPermission, final Activity activity)
    {
        String msg = GetPermissionDeniedText(myPermission);
        // Used when the denied map has no entry for the code.
        if (msg == null)
            msg = "Permission denied.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setTitle(activity.getResources().getString(ResourceUtility.getResId("string", "app_name")));
        // Not cancellable, so the back key cannot close it and the user has to choose exit or
        // retry.
        builder.setCancelable(false);
        builder.setNegativeButton(activity.getResources().getString(ResourceUtility.getResId("string", "permission_close_text")),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d(mTAG, "ShowPermissoinDeniedDialogue - exit application.");
                        // Finishes the loader activity, then System.exit(0) ends the whole
                        // process, this proxy included.
                        LoaderAPI.getActivity().finish();
                        System.exit(0);
                    }
                });

        builder.setPositiveButton(activity.getResources().getString(ResourceUtility.getResId("string", "permission_tryagain_text")),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Asks again. A new refusal comes back to onRequestPermissionsResult and
                        // opens this dialog once more, so the loop ends only when the permission
                        // is granted or the user exits.
                        final String permission = GetManifestPermission(myPermission);
                        if (permission != null)
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, myPermission);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static String GetManifestPermission(int myPermission)
    {
        // Stays null for any code the switch doesn't list, and callers check for that before
        // making a request.
        String permission = null; // No permission.

        switch (myPermission)
        {
            case MY_WRITE_EXTERNAL_STORAGE:
                permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
        }

        return permission;
    }

    private static String GetPermissionDeniedText(int myPermission)
    {
        // Needs the map that onCreate creates; before the first onCreate this field is still null.
        if (mPermissionDeniedText.containsKey(myPermission))
            return mPermissionDeniedText.get(myPermission);
        return null;
    }

    private static String GetPermissionRationaleText(int myPermission)
    {
        if (mPermissionRationaleText.containsKey(myPermission))
            return mPermissionRationaleText.get(myPermission);
        return null;
    }

}
