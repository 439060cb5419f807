/*
 * Lets a user browse a directory and pick a file, listing either the children of a root path or a
 * prebuilt list of files passed in the fragment arguments. On each resume, loadFileRoot reads the
 * root's children through FileViewable.getChildren, passes them to the inner FileListAdapter and
 * sets the action bar title. Row clicks go to the host activity through OnFileSelectedListener.
 * The host must implement that interface, which onAttach enforces, and must also be a
 * BaseFragmentActivity, because the title is set through that cast. Only rootPath is saved across
 * recreation; onCreate restores it when the arguments carry none.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SDBrowserFragment extends BaseListFragment {

    /**
     * A File that answers the ViewableFile queries from the file on disk; uniqueID, getThumbnail
     * and thumbnailPath always return null.
     */
    public static class FileViewable extends File implements ViewableFile {

        private static final long serialVersionUID = 8775692347810588570L;

        /**
         * Rebuilt from the absolute path, so a file made from a relative path still reports a full
         * path from localPath.
         */
        public FileViewable(File file) {
            super(file.getAbsolutePath());
        }

        // ----------------------------------

        public FileViewable(File dir, String name) {
            super(dir, name);
        }

        public FileViewable(String path) {
            super(path);
        }

        public FileViewable(String dirPath, String name) {
            super(dirPath, name);
        }

        public FileViewable(URI uri) {
            super(uri);
        }

        @Override
        public String localPath() {
            return this.getAbsolutePath();
        }

        @Override
        public String extension() {
            // Requiring lastIndexOf to be greater than 0 rejects names whose only dot is the first
            // character: "photo.JPG" gives ".JPG", while ".nomedia" and "README" give null and
            // "a." gives ".".
            if (getName() != null && getName().lastIndexOf(".") > 0) {
                return (this.getName().substring(this.getName().lastIndexOf(".")));
            }
            return null;
        }

        @Override
        public long fileSize() {
            return length();
        }

        @Override
        public String readableName() {
            return this.getName();
        }

        @Override
        public String uniqueID() {
            return null;
        }

        @Override
        public boolean isFolder() {
            return isDirectory();
        }

        @Override
        public Bitmap getThumbnail() {
            return null;
        }

        @Override
        public String thumbnailPath() {
            return null;
        }

        private String getExt() {
            return extension();
        }

        @Override
        public ViewableFileType fileType() {

            // Folders are checked first, so a directory named "clip.mp4" is still a folder. The
            // extension tests ignore case, so ".MP4" matches, and an unlisted or missing extension
            // falls through to Unknown.
            if (this.isFolder())
                return ViewableFileType.ViewFileTypeFolder;

            // extension() keeps the leading dot
            if (getExt() != null) {

                // video
                if (getExt().equalsIgnoreCase(".mov") || getExt().equalsIgnoreCase(".mp4") ||
                        getExt().equalsIgnoreCase(".m4v") || getExt().equalsIgnoreCase(".avi")) {
                    return ViewableFileType.ViewFileTypeMovie;
                }

                // music
                if (getExt().equalsIgnoreCase(".mp3") || getExt().equalsIgnoreCase(".ogg")
                        || getExt().equalsIgnoreCase(".m4a")) {
                    return ViewableFileType.ViewFileTypeMusic;
                }

                // photo
                if (getExt().equalsIgnoreCase(".jpg") || getExt().equalsIgnoreCase(".jpeg")
                        || getExt().equalsIgnoreCase(".png") || getExt().equalsIgnoreCase(".bmp")
                        || getExt().equalsIgnoreCase(".gif")) {
                    return ViewableFileType.ViewFileTypePhoto;
                }

                // document
                if (getExt().equalsIgnoreCase(".pdf") || getExt().equalsIgnoreCase(".doc")
                        || getExt().equalsIgnoreCase(".xls") || getExt().equalsIgnoreCase(".rtf")
                        || getExt().equalsIgnoreCase(".txt") || getExt().equalsIgnoreCase(".ppt")) {
                    return ViewableFileType.ViewFileTypeDocument;
                }

                // zip
                if (getExt().equalsIgnoreCase(".zip")) {
                    return ViewableFileType.ViewFileTypeArchive;
                }
            }

            // unknown
            return ViewableFileType.ViewFileTypeUnknown;
        }

        /**
         * listFiles returns null when this is not a readable directory; that case yields an empty
         * list instead of failing. Hidden entries are dropped unless showHiddenFiles is set, and
         * foldersOnly keeps directories only.
         */
        public List<FileViewable> getChildren(boolean foldersOnly, boolean showHiddenFiles) {

            File[] children = this.listFiles();
            ArrayList<FileViewable> fileList = new ArrayList<FileViewable>();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {

                    FileViewable file = new FileViewable(children[i]);

                    if (file.isHidden() && !showHiddenFiles) {
                        continue;
                    }

                    if (foldersOnly) {
                        if (file.isDirectory()) {
                            fileList.add(file);
                        }
                    } else {
                        fileList.add(file);
                    }
                }
            }

            // Folders sort before files, and each group sorts by lower-cased name. For example,
            // folders "Music" and "docs" with files "b.txt" and "A.txt" come out as docs, Music,
            // A.txt, b.txt.
            Collections.sort(fileList, new Comparator<FileViewable>() {

                @Override
                public int compare(FileViewable one, FileViewable two) {
                    if (one.isFolder() && !two.isFolder())
                        return -1;
                    else if (!one.isFolder() && two.isFolder())
                        return 1;
                    else
                        return one.readableName().toLowerCase().compareTo(two.readableName().toLowerCase());
                }
            });

            return fileList;
        }

    }

    /**
     * Constants
     */
    private static final String KEY_FOLDER_FILTER = "folder_filter";
    /**
     * Bundle keys shared by the newInstance factories, onCreate and onSaveInstanceState.
     */
    private static final String KEY_FILE_LIST = "file_list";
    private static final String KEY_ROOT_PATH = "rootpath";

    /**
     * Members
     */
    private boolean filterFolders = false;
    private boolean showHiddenFiles = false;
    private FileListAdapter mListAdapter;
    private FileViewable rootFile;
    private String rootPath;
    private OnFileSelectedListener mListener;
    private ArrayList<FileViewable> fileList;
    /**
     * Filled from the memory_folder_names string array in loadFileRoot and getView. Only indexes 0
     * and 1 are read, so the resource needs at least two entries.
     */
    String[] memoryFolderNamesArray;

    /**
     * Methods
     */
    public static SDBrowserFragment newInstance(String rootPath, boolean folderFilter) {
        // Root-path mode; folderFilter becomes filterFolders, which limits the list to
        // directories.
        SDBrowserFragment fragment = new SDBrowserFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FOLDER_FILTER, folderFilter);
        args.putString(KEY_ROOT_PATH, rootPath);
        fragment.setArguments(args);
        return fragment;
    }

    public static SDBrowserFragment newInstance(String rootPath) {
        SDBrowserFragment fragment = new SDBrowserFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FOLDER_FILTER, false);
        args.putString(KEY_ROOT_PATH, rootPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * File-list mode sets no root path, so getFile stays null and loadFileRoot shows this list as
     * given. It goes through putSerializable, so every element must remain serializable.
     */
    public static SDBrowserFragment newInstance(ArrayList<FileViewable> fileList) {
        SDBrowserFragment fragment = new SDBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FILE_LIST, fileList);
        args.putBoolean(KEY_FOLDER_FILTER, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lazily builds and caches rootFile from rootPath. It returns null in file-list mode, and
     * loadFileRoot uses that null to pick its branch.
     */
    private FileViewable getFile() {
        if (rootFile == null && rootPath !=null) {
            rootFile = new FileViewable(rootPath);
        }
        return rootFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.filterFolders = getArguments().getBoolean(KEY_FOLDER_FILTER, false);
            String argRootPath = getArguments().getString(KEY_ROOT_PATH);
            if (argRootPath != null) {
                this.rootPath = argRootPath;
            }

            // getSerializable returns null when the key is absent, so fileList stays null in
            // root-path mode.
            this.fileList = (ArrayList<FileViewable>) getArguments().getSerializable(KEY_FILE_LIST);
        }

        // A root path from the arguments takes precedence; the saved value is used only when the
        // arguments carry none.
        if (savedInstanceState != null && rootPath == null) {
            rootPath = savedInstanceState.getString(KEY_ROOT_PATH);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ALog.out();

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Failing here with a clear message surfaces a host that lacks the interface at attach
            // time, not at the first click.
            mListener = (OnFileSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFileSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_ROOT_PATH, this.rootPath);
        ALog.out("saving rootPath " + this.rootPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so files added or removed while the fragment was
        // hidden are picked up. The listener is then told the current rootPath, which is null in
        // file-list mode.
        this.loadFileRoot();
        if (mListener != null) {
            mListener.onRootPathChanged(rootPath);
        }
    }

    private void loadFileRoot() {

        // A detached fragment has no context for the adapter or resources, so loading is skipped
        // and only a log line is written.
        if (getActivity() == null) {
            if (getFile() != null)
                ALog.out("Activity is null");
            else
                ALog.out("Root resource is null");
            return;
        }

        if (getFile() != null) {

            // The first load creates and installs the adapter; later loads swap its list through
            // refresh so the ListView keeps the same adapter.
            if (mListAdapter == null) {
                mListAdapter = new FileListAdapter(getActivity(), getFile().getChildren(this.filterFolders, this.showHiddenFiles));
                setListAdapter(mListAdapter);
            } else {
                mListAdapter.refresh(getFile().getChildren(this.filterFolders, this.showHiddenFiles));
            }

            memoryFolderNamesArray = getActivity().getResources().getStringArray(R.array.memory_folder_names);
            // isExternalStorageRemovable(File) exists from Lollipop onward. When
            // isRootFileNameToBeShown accepts the path, a non-removable root is titled with memory
            // name 1 and a removable one with name 0; other roots show their folder name. rootFile
            // is non-null here because getFile() ran just above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!Environment.isExternalStorageRemovable(rootFile) &&
                        isRootFileNameToBeShown(this.rootPath)) {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + memoryFolderNamesArray[1]);
                } else if (Environment.isExternalStorageRemovable(rootFile) &&
                        isRootFileNameToBeShown(this.rootPath)) {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + memoryFolderNamesArray[0]);
                } else {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + getFile().readableName());
                }
            } else {
                // Before Lollipop, the root is matched case-insensitively against the primary
                // external storage path instead. A match picks memory name 1 and any other
                // accepted path picks name 0.
                if (rootPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                        isRootFileNameToBeShown(this.rootPath)) {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + memoryFolderNamesArray[1]);
                } else if (!rootPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                        isRootFileNameToBeShown(this.rootPath)) {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + memoryFolderNamesArray[0]);
                } else {
                    ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + getFile().readableName());
                }
            }
        } else {
            // With neither a root nor a file list, nothing is loaded and the title is left
            // unchanged.
            if (fileList != null) {
                if (mListAdapter == null) {
                    mListAdapter = new FileListAdapter(getActivity(), fileList);
                    setListAdapter(mListAdapter);
                } else {
                    mListAdapter.refresh(fileList);
                }
                ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_from_sd));
            }
        }


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ALog.out();

        // getFile returns null only while the adapter holds no list, so a click then does nothing.
        FileViewable file = mListAdapter.getFile(position);

        if (file == null)
            return;

        if (this.mListener != null) {
            this.mListener.onFileSelected(file);
        }

    }

    // Container Activity must implement this interface
    public interface OnFileSelectedListener {
        void onFileSelected(File file);

        void onRootPathChanged(String rootPath);
    }

    /**
     * Keeps a reference to the caller's list, not a copy. lock guards resources in getCount,
     * getFile and refresh.
     */
    private class FileListAdapter extends BaseAdapter {

        private List<FileViewable> resources;
        private Context context;
        private Object lock = new Object();

        public FileListAdapter(Context context, List<FileViewable> resources) {
            this.context = context;
            this.resources = resources;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            synchronized (lock) {
                return resources != null ? resources.size() : 0;
            }
        }

        public FileViewable getFile(int position) {
            synchronized (lock) {
                if (resources != null) {
                    return resources.get(position);
                }
                return null;
            }
        }

        @Override
        public Object getItem(int position) {
            if (resources != null) {
                return resources.get(position);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onListItemClick carries no meaning;
            // onListItemClick looks rows up by position.
            return 0;
        }

        public void refresh(List<FileViewable> resources) {
            synchronized (lock) {
                this.resources = resources;
                // notifyDataSetChanged makes the ListView query the count and row views again for
                // the new list.
                notifyDataSetChanged();
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and row_file is inflated only when the ListView offers
            // none, so every field set below must be set on each call to overwrite stale values.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_file, null);
            }

            ViewableFile file = this.getFile(position);

            if (file == null) {
                return convertView;
            }

            ImageView iconView = convertView.findViewById(R.id.iv_file_icon);
            if (iconView != null) {
                iconView.setImageResource(Utils.getIconForViewableFile(file));
            }

            TypedTextView nameView = convertView.findViewById(R.id.tv_file_name);
            // When the file list holds an entry named "0", each row's name is replaced by a memory
            // folder name. Rows whose name equals segment [3] of the primary external storage path
            // get name 1, and the rest get name 0. For example, "/storage/emulated/0".split("/")
            // gives ["", "storage", "emulated", "0"], so the segment is "0".
            if (nameView != null && isRootFileDirectory(fileList)) {
                memoryFolderNamesArray =
                        getActivity().getResources().getStringArray(R.array.memory_folder_names);
                nameView.setText(file.readableName().equalsIgnoreCase(
                        Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[3]) ?
                        memoryFolderNamesArray[1] : memoryFolderNamesArray[0]
                );
            } else if (nameView != null) {
                nameView.setText(file.readableName());
            }

            TypedTextView metaView = convertView.findViewById(R.id.tv_file_meta);
            if (metaView != null) {
                // Folders hide the meta line, and files show their size as Utils formats it;
                // visibility is reset both ways because rows are recycled.
                if (file.isFolder()) {
                    metaView.setVisibility(View.GONE);
                } else {
                    metaView.setText(Utils.readableFileSize(file.fileSize()));
                    metaView.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

    }

    /**
     * True when any entry's name equals "0" ignoring case; a null list gives false. getView passes
     * fileList, which is set only in file-list mode.
     */
    private boolean isRootFileDirectory(ArrayList<FileViewable> fileList) {

        if (fileList != null) {
            for (FileViewable file : fileList) {
                if (file.readableName().equalsIgnoreCase("0")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The leading empty string from an absolute path counts as a part. "/storage/emulated/0" gives
     * four parts ending in "0" and is accepted. "/storage/ABCD-1234" gives three parts and is
     * accepted. "/storage/emulated/0/Download" gives five parts and is rejected, as is a null path
     * or one with no slash.
     */
    private boolean isRootFileNameToBeShown(String rootPath) {
        boolean showFileName = false;
        if (rootPath != null && rootPath.contains("/")) {
            String[] parts = rootPath.split("/");
            if ((parts.length == 4 && parts[3].equalsIgnoreCase("0")) || parts.length == 3) {
                showFileName = true;
            }
        }
        return showFileName;
    }

}
