/*
 * Hosts a drawing fragment as a content-creator screen that ends in an upload. onCreate adds the
 * fragment, or reattaches the one restored under FRAGMENT_TAG. prepareFilePaths takes the
 * fragment's bitmap, writes it as a PNG file in the uploads folder and returns a one-path list, or
 * null when any step yields nothing. Pressing Back asks for confirmation before finishing, and
 * view clicks routed to the activity are passed on to the fragment.
 */
package com.norraria.lib.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.DoodlerFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DoodlerActivity extends ContentCreatorActivity implements View.OnClickListener
{
    /**
     * Lets onCreate find the fragment that the fragment manager restores after recreation, so a
     * second one is not added on top of it.
     */
    private static final String FRAGMENT_TAG = "editor-tag";
    private DoodlerFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mFragment = (DoodlerFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only a fresh start creates the fragment. After recreation the restored instance is kept,
        // along with whatever state it restored.
        if (mFragment == null)
            ft.add(android.R.id.content, mFragment = new DoodlerFragment(), FRAGMENT_TAG);
        else
            ft.attach(mFragment);

        ft.commit();

        setActionBarTitle(getString(R.string.doodler_title));
    }

    @Override
    public boolean enableCompleteButton()
    {
        return true;
    }

    @Override
    protected boolean enableIndeterminateProgress()
    {
        return false;
    }

    @Override
    public MenuItem menuForCompleteButton(Menu menu, int position)
    {
        // The position passed in serves as both the item id and its order in the menu.
        return menu.add(0, position, position, R.string.upload);
    }

    @Override
    public ArrayList<String> prepareFilePaths()
    {
        ALog.out();

        // Each step can end with null: no fragment yet, no doodle from the fragment, or a failed
        // save. Callers get null rather than an empty list in each case.
        if (mFragment == null)
            return null;

        Bitmap bitmap = mFragment.getDoodle();
        if (bitmap == null)
            return null;

        ALog.out();

        String path = saveBitmapToFile(bitmap);
        if (path == null)
            return null;

        ALog.out("file saved " + path);

        // The list always holds exactly one entry, the absolute path of the saved PNG.
        ArrayList<String> list = new ArrayList<String>();
            list.add(path);
        return list;
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes the activity directly. Only accepting the dialog calls finish, while
        // cancel and the negative button leave the doodle open.
        AlertDialogFragment.show(this,
                getString(R.string.are_you_sure_),
                getString(R.string.your_doodle_will_be_discarded_),
                getString(R.string.ok),
                getString(R.string.cancel),
                null,
                new AlertDialogFragment.AlertDialogListener()
                {
                    @Override
                    public void dialogCancelled(int which)
                    {
                    }
                    @Override
                    public void dialogNegative(int which)
                    {
                        // The negative button is handled the same way as a cancel, which does
                        // nothing.
                        dialogCancelled(which);
                    }
                    @Override
                    public void dialogAccepted(int which)
                    {
                        DoodlerActivity.this.finish();
                    }
                });
    }

    private String saveBitmapToFile(Bitmap bitmap)
    {
        // Each save gets a new file name with a png extension, placed in the uploads folder.
        String name = Utils.generateFilename("png");
        File file = new File(FileProxy.getUploadsFolder(), name);
        try
        {
            // The boolean result of createNewFile is ignored. FileOutputStream opens the file
            // whether or not it already existed.
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90. A failed
            // compress gives null, as an I/O failure does.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.close();
            if (written)
                return file.getAbsolutePath();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Any I/O failure or failed compress ends up here, and prepareFilePaths turns the null
        // into a null result.
        return null;
    }

    @Override
    public void onClick(View v)
    {
        // Clicks that arrive before the fragment exists are dropped.
        if (mFragment != null)
        {
            mFragment.onClick(v);
        }
    }
}
