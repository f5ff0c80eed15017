/*
 * Shows a single-choice file browser over external storage and returns the chosen path to its
 * caller. onCreate reads the intent extras. FileAdapter.openFirstPage then loads the Download
 * folder if it exists, otherwise the storage root. Each load lists entries through MediaStoreUtil,
 * sorts folders first and names by pinyin, and records mCurrentFilePath. Tapping a folder opens
 * it, and tapping a file that is not greyed returns its path; back climbs to the parent until the
 * root is reached. Both results go out as a string list under KEY_FILES with RESULT_CODE, and the
 * list is empty when the user leaves without choosing.
 */
package com.veldatia.tsridiopen.module.obs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.activity.APPAplication;
import com.veldatia.tsridiopen.activity.BaseActivity;
import com.veldatia.tsridiopen.common.MediaStoreUtil;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.common.Utils;
import com.veldatia.tsridiopen.data.ConfigFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class SelectFileObsActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    public final static String KEY_FILES = "files";
    /**
     * Used for both a choice and a cancel, so the caller tells them apart by whether the KEY_FILES
     * list is empty.
     */
    public static   int RESULT_CODE =  114;
    private  boolean isCheckSing = false;
    private static final String TAG = "SelectFileObsActivity";
    FileAdapter mFileAdapter;
    private TextView mTitleLabel;
    private Button mButton;
    private ListView mListView;
    private TextView file_dir;
    private String basePath;
    private String downloadPath;
    private String mCurrentFilePath;
    private ImageButton	btn_do_back;
    /**
     * Replaced by the type extra, which reads as 0 when the extra is missing, so 2 remains only
     * when there is no intent.
     */
    private int chooseFileType = 2;
    /**
     * Suffixes split from the comma-separated ext extra, passed to Utils.isSuffixMatch each time a
     * row is bound.
     */
    private  String[] FileTypeList = {};
    private ArrayList<String> mChoiseFile = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        APPAplication.instance.saveActivity(this);
        try {
            // setStatusBarColor exists from API 21, hence the version check; a failure only loses
            // the colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#1e87dd"));
            }}
        catch (Exception ex){
            ex.printStackTrace();}

        setContentView(R.layout.activity_select_file_obs);
        Intent intent = getIntent();
        if (intent != null) {
            chooseFileType = intent.getIntExtra("type", 0);
            String extString = intent.getStringExtra("ext");
            if (extString == null) {
                extString = "";
            }
            FileTypeList = extString.split(",");
            isCheckSing = true;
        }
        file_dir = findViewById(R.id.file_dir);
        // basePath is the top of navigation: pressing back at this path closes the screen, and
        // set_file_dir_title strips it from the paths it shows.
        basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        downloadPath = basePath + "/Download";
        mListView = findViewById(R.id.select_file_list);
        btn_do_back = findViewById(R.id.do_back);
        btn_do_back.setOnClickListener(this);
        mFileAdapter = new FileAdapter();
        mListView.setAdapter(mFileAdapter);
        mListView.setOnItemClickListener(this);
        // Placeholder title until openFirstPage sets the real folder.
        this.set_file_dir_title("/");
        try {
            mFileAdapter.openFirstPage();
           }
        catch (Exception ex) {
            Log.e("error", ex.toString());}
    }

    /**
     * Returns the collected paths and closes; called right after a file tap adds its path.
     */
    private void selecFile() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(KEY_FILES, mChoiseFile);
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Uses the adapter's selected row; with none selected it shows a toast and stays open. A path
     * whose file no longer exists is left out, so the returned list can be empty.
     */
    private void selecFileEnd(){
        ListItem item = mFileAdapter.getSelectItem();
        if (item == null){
            ToastUtil.show(this,"请选择文件！");
            return;
        }
        File f = item.mFile;
        if (f.exists()){
            mChoiseFile.add(f.getPath());
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra(KEY_FILES, mChoiseFile);
        setResult(RESULT_CODE, intent);
        finish();
    }
    /**
     * Only do_back and do_select are handled; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.do_back:
                this.onBackPressed();
                break;
            case R.id.do_select:
                selecFileEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the item from the ViewHolder that getView stored as the view tag. A File folder is
     * checked first, then a DocumentFile folder, and anything else is treated as a file.
     * Exceptions are swallowed, so a failing tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            File f = holder.mListItem.mFile;
            DocumentFile df = holder.mListItem.dFile;
            if (f != null && f.isDirectory()) {
                this.set_file_dir_title(f.getPath());
                mFileAdapter.loadPath(f.getAbsolutePath());
            } else {
                if (df != null && df.isDirectory()) {
                    this.set_file_dir_title(df.getUri().getPath());
                    // The URI's path string is loaded as if it were a file-system path.
                    mFileAdapter.loadPath(df.getUri().getPath());
                }
                else  {
                    // Greyed rows, which are files over the size limit, ignore taps.
                    if (!holder.bGrayShow) {
                        mChoiseFile.add(f.getPath());
                        selecFile();
                    }
                }
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * The comparison ignores case. Starting in Download, the first back goes to basePath, and a
     * second back returns an empty list and finishes.
     */
    @Override
    public void onBackPressed() {
        mListView.setEnabled(true);
        // 如果是根目录，则直接关闭，否则到上一级
        if (mCurrentFilePath != null && !mCurrentFilePath.equalsIgnoreCase(basePath))
            loadParent();
        else
        {
            Intent intent = new Intent();
            ArrayList<String> tmpks = new ArrayList<String>();
            intent.putStringArrayListExtra(KEY_FILES, tmpks);
            setResult(RESULT_CODE, intent);
            finish();
        }
    }

    /**
     * Climbs one level from the last folder that loaded successfully and shows the parent's title.
     */
    private void loadParent() {
        File f        = new File(mCurrentFilePath);
        String parent = f.getParent();
        mFileAdapter.loadPath(parent);
        this.set_file_dir_title(parent);
    }

    /**
     * Scrolls to the top after each folder load so the new list starts at its first row.
     */
    void ajustListView()
    {
        try {
            mListView.setSelection(0);
        }
        catch (Exception ex)
        {
        }
    }

    private String getBaseDir(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Caches a row's views in the view tag; bindItem refills them each time the row is reused.
     */
    class ViewHolder {
        ImageView mIcon;
        TextView mFileName;
        TextView dirName;
        TextView mFileSize;
        CheckBox mCheckBox;
        TextView mDateTime;
        File mCurrentFile;
        ListItem mListItem;
        boolean bGrayShow = false;
        /**
         * Takes its data from the File when present, otherwise from the DocumentFile. With neither
         * it returns early, and the recycled views keep the previous row's content.
         */
        void bindItem(ListItem item)
        {
            this.mListItem = item;
            File currFile = this.mListItem.mFile;
            DocumentFile currDFile = this.mListItem.dFile;
            String name = "";
            long size = 0;
            Date date = null;
            boolean isDir = false;
            if (currFile != null) {
                isDir = currFile.isDirectory();
                name = currFile.getName();
                size = currFile.length();
                date     = new Date(currFile.lastModified());
            }
            else {
                if (currDFile != null) {
                    isDir = currDFile.isDirectory();
                    name = currDFile.getName();
                    size = currDFile.length();
                    date  = new Date(currDFile.lastModified());
                }
                else {
                    return;
                }
        }
            // The icon is set before setTextColor so that a greyed row's grey icon replaces it.
            this.mIcon.setImageResource((isDir)?R.drawable.icon_folder:R.drawable.icon_file);
            {
                if (isDir)
                {
                    this.mFileSize.setVisibility(View.GONE);
                    this.dirName.setVisibility(View.VISIBLE);
                    this.mFileName.setVisibility(View.GONE);
                }
                else
                {
                    this.mFileSize.setVisibility(View.VISIBLE);
                    this.dirName.setVisibility(View.GONE);
                    this.mFileName.setVisibility(View.VISIBLE);
                    this.mFileSize.setText(ConfigFileManager.FormetFileSize(size));
                }
            }
            // Hidden first and shown again only for files, so a recycled folder row shows no stale
            // date.
            this.mDateTime.setVisibility(View.GONE);
            this.mFileName.setText(name);
            this.dirName.setText(name);
            if (!isDir){
                String datetime = Utils.formatDateString(date);
                this.mDateTime.setText(datetime);
                this.mDateTime.setVisibility(View.VISIBLE);
            }
            boolean is_type = Utils.isSuffixMatch(FileTypeList, name);
            if ((!isDir && !is_type))
            {
                bGrayShow = true;
            }
            else {
                bGrayShow = false;
            }
            bGrayShow = false;
            // 500 * 1024 * 1024 = 524,288,000 bytes, which fits in an int. A larger file is
            // greyed; folders are not.
            if (!isDir && size > (500*1024*1024))
            {
                bGrayShow = true;
            }
            // Rows do not show a checkbox; a choice is made by tapping.
            this.mCheckBox.setVisibility(View.GONE);

            setTextColor();
        }
        /**
         * Greyed rows get light text and the grey icon, others dark text. The normal branch leaves
         * the icon that bindItem already chose.
         */
        void setTextColor() {
            if (this.bGrayShow) {
                this.mDateTime.setTextColor(Color.parseColor("#DDDDDD"));
                this.mFileName.setTextColor(Color.parseColor("#DDDDDD"));
                this.dirName.setTextColor(Color.parseColor("#DDDDDD"));
                this.mFileSize.setTextColor(Color.parseColor("#DDDDDD"));
                this.mIcon.setImageResource(R.drawable.icon_file_gray);
            }
            else {
                this.mDateTime.setTextColor(Color.parseColor("#333333"));
                this.mFileName.setTextColor(Color.parseColor("#333333"));
                this.dirName.setTextColor(Color.parseColor("#333333"));
                this.mFileSize.setTextColor(Color.parseColor("#333333"));
            }
        }
    }

    /**
     * Backs the list with ListItems for the current folder. Each load replaces mList, resets the
     * selection and updates mCurrentFilePath.
     */
    private class FileAdapter extends BaseAdapter {
        List<ListItem> mList = new ArrayList<ListItem>();
        private int mSelectedPosition = -1;
        private CheckBox mSelectedcb = null;
        LayoutInflater mInflater;
        FileAdapter()
        {
            mInflater = LayoutInflater.from(SelectFileObsActivity.this);
        }
        /**
         * Lists the path through MediaStoreUtil when it exists, otherwise shows an empty list. The
         * comparator reads mFile, so it relies on File-backed items. Folders sort before files,
         * and names compare case-insensitively on their pinyin, so 阿.txt keys as a.txt and lands
         * before b.txt. mCurrentFilePath is updated last, so after an exception it keeps the
         * previous folder and only a toast appears.
         */
        void loadPath (String path)
        {
            try {
                mList.clear();
                File f = new File(path) ;
                if( f.exists())
                {
                    mList = MediaStoreUtil.getDirTree(SelectFileObsActivity.this.mContext, path);
                }
                if (mList != null && mList.size() > 0) {
                    Collections.sort(mList, (lhs, rhs) -> {
                        File fLhs = lhs.mFile;
                        File fRhs = rhs.mFile;
                        if (fLhs.isDirectory() && fRhs.isFile())
                        {
                            return -1;
                        }
                        else if (fLhs.isFile() && fRhs.isDirectory()) {
                            return 1;
                        }
                        else {
                            String strLhs = getPinYin(fLhs.getName());
                            String strRhs = getPinYin(fRhs.getName());
                            return strLhs.compareToIgnoreCase(strRhs);
                        }
                    });
                }
                else {
                    mList = new ArrayList<ListItem>();
                }
                mSelectedPosition = -1;
                notifyDataSetChanged();
                ajustListView();
                mCurrentFilePath = path;
            }
            catch (Exception ex) {
                ToastUtil.show(mContext, "进入文件夹失败"+ex.toString());
            }
        }

        /**
         * Lists the folder directly with File.listFiles, skipping folders whose names start with a
         * dot, hidden files and empty files, then sorts and updates state as loadPath does. A null
         * listFiles result gives an empty list.
         */
        void loadPath2(String path){
            try {
                mList.clear();
                File f = new File(path) ;
                if( f.exists())
                {
                    File[] list = f.listFiles();
                    if(list != null)
                    {
                        for(File i :list)
                        {
                            if(i.isDirectory())
                            {
                                if( ! i.getName().startsWith(".") )
                                {
                                    mList.add(new ListItem(i));
                                }
                            }
                            else
                            {
                                if (!i.isHidden() && i.length() != 0) {
                                    mList.add(new ListItem(i));
                                }
                            }
                        }
                    }
                }
                if (mList != null && mList.size() > 0)
                {
                    Collections.sort(mList, (lhs, rhs) -> {
                        File fLhs = lhs.mFile;
                        File fRhs = rhs.mFile;
                        if (fLhs.isDirectory() && fRhs.isFile()) {
                            return -1;
                        }
                        else if (fLhs.isFile() && fRhs.isDirectory()) {
                            return 1;
                        }
                        else {
                            String strLhs = getPinYin(fLhs.getName());
                            String strRhs = getPinYin(fRhs.getName());
                            return strLhs.compareToIgnoreCase(strRhs);
                        } });
                }
                else {
                    mList = new ArrayList<ListItem>();
                }
                mSelectedPosition = -1;
                notifyDataSetChanged();
                ajustListView();
                mCurrentFilePath = path;
            }
            catch (Exception ex) {
                ToastUtil.show(mContext, "Enter error :" + ex.toString());
            }
        }


        @Override public int getCount()
        {
            if( mList == null )
                return 0;
            else
                return mList.size();
        }
        @Override public Object getItem(int position)
        {
            return mList.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Returns null while mSelectedPosition is -1, the value each folder load resets it to.
         */
        public ListItem getSelectItem(){
            if (mSelectedPosition > -1) {
                return mList.get(mSelectedPosition);
            }
            return  null;
        }

        /**
         * Inflates a row only when no recycled view is given, otherwise reuses that view's tagged
         * ViewHolder; in both cases it binds the item at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            ViewHolder holder = null;
            if( convertView == null )
            {
                holder = new ViewHolder();
                v = mInflater.inflate(R.layout.file_obs_item, null);
                holder.mIcon = v.findViewById(R.id.icon);
                holder.mFileName   = v.findViewById(R.id.file_name);
                holder.mFileSize   = v.findViewById(R.id.file_size);
                holder.mCheckBox   = v.findViewById(R.id.checkbox);
                holder.mDateTime   = v.findViewById(R.id.date_time);
                holder.dirName   = v.findViewById(R.id.dir_name);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            holder.bindItem(mList.get(position));
            return v;
        }
        /**
         * Opens the Download folder under basePath when it is a directory, otherwise basePath
         * itself; the title is set after the load.
         */
        void openFirstPage()
        {
            File f = new File(downloadPath);
            if (f.exists() && f.isDirectory()){
                this.loadPath(downloadPath);
                set_file_dir_title(downloadPath);
            }
            else {
                this.loadPath(basePath);
                set_file_dir_title(basePath);
            }
        }
    }

    private interface CallBack {
        void excute();
    }

    /**
     * Removes every occurrence of basePath, so basePath + "/Download" shows as /Download and
     * basePath itself shows as empty text.
     */
    private void set_file_dir_title(String NowDir)
    {
        NowDir = NowDir.replace(basePath, "");
        this.file_dir.setText(NowDir);
    }
    public  String getPinYin(String inputString) {
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        char[] input = inputString.toCharArray();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < input.length; i++) {
            // 非ASCII字符转为拼音
            if (input[i] > '\u0080') {
                String[] temp = null;
                try {
                    temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
                    sb.append(temp[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                sb.append(input[i]);
        }
        return sb.toString();
    }
}
