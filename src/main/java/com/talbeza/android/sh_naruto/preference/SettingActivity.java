/*
 * Builds a nested settings interface from an XML resource and runs it as a stack of screens inside
 * one FrameLayout. onCreate parses the XML into a tree of PublisPreference items, where screen
 * items own list adapters of their children, and shows the root screen. Opening a sub-screen or
 * the purchase history pushes a view onto viewStack and swaps it into the layout; the back key and
 * the back buttons pop it. Processes declared in process tags run at parse time, on a row click,
 * or when the account manager notifies observers, and they change an item's title, enabled state
 * or start an Intent. onDestroy releases the tree and unregisters the observers.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingActivity extends CustomActivity
{
    /**
     * Root view of the activity; replaceView keeps only the top entry of viewStack attached, so it
     * normally holds a single child.
     */
    private FrameLayout contentLayout = null;
    
    // root
    private PublisPreferenceScreen topPreference = null;
    
    // 開いたViewのスタック
    private ArrayList<View> viewStack = null;
    
    // 各マネージャ
    private MGPurchaseContentsManager contentsManager = null;
    /**
     * Taken from the application in onCreate; started in onStart, resumed in onResume and paused
     * in onPause.
     */
    private NetworkConnection networkConnection = null;
    /**
     * Resumed in onResume; onPause only sets its paused flag rather than calling a pause method.
     */
    private SyncManager syncManager = null;
    
    /**
     * Has no effect here; account changes reach the open screens through the observers that
     * PublisPreferenceScreen registers on the account manager.
     */
    @Override
    public final void closeOnAccountChange()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        /* メモリチェックは行わない */
        memoryCheckEnabled = false;
        
        // Must exist before topPreference.showView(), which reads and pushes onto this stack.
        viewStack = new ArrayList<View>();
        
        // Created before parsing because showView, called a few lines later, adds the root
        // screen's view to it.
        contentLayout = new FrameLayout(this);
        
        // xmlから設定画面表示のための情報を構築
        int resId = getIntent().getIntExtra("data", R.xml.preference);
        // The "data" extra lets a launchIntent process whose android:data is an XML resource open
        // another SettingActivity on that resource; without the extra the default preference XML
        // is used.
        topPreference = inflatePreferences(resId);
        // inflatePreferences returns null when the XML has no PreferenceScreen element or parsing
        // fails before the first one.
        if (topPreference == null)
        {
            throw new NullPointerException("mTopPreference is null.");
        }
        // The layout is attached first so that showView's replaceView adds the root screen view to
        // a displayed container.
        setContentView(contentLayout);
        topPreference.showView();
        // The managers are fetched after showView; they are first used in onStart and onResume,
        // which run after onCreate returns.
        PBApplication application = (PBApplication)getApplication();
        this.contentsManager = application.getContentsManager();
        this.networkConnection = application.getNetworkConnection();
        this.syncManager = application.getSyncManager();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With fewer than two views only the root screen is showing, so the key falls through to
        // the default handling and leaves the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && viewStack.size() >= 2)
        {
            int stackSize = viewStack.size();
            if (stackSize - 1 >= 1)
            {
                // バックキーを処理するメソッドが呼ばれるようにする
                View topView = viewStack.get(stackSize - 1);
                boolean isBackKeyNeeded = false;
                // Only a PurchaseHistoryView can consume the back key itself, for example to close
                // an inner state, instead of being popped.
                if (topView instanceof PurchaseHistoryView)
                {
                    isBackKeyNeeded = ((PurchaseHistoryView)topView).isBackKeyNeeded();
                }
                if (isBackKeyNeeded)
                {
                    ((PurchaseHistoryView)topView).onBackKey();
                }
                else
                {
                    // Pops the top view and reattaches the one beneath; with stack [root, sub] the
                    // layout ends up showing root and the stack becomes [root].
                    View next = null;
                    if (stackSize >= 2)
                    {
                        next = viewStack.get(stackSize - 2);
                    }
                    replaceView(topView, next);
                    viewStack.remove(topView);
                }
            }
            
            // Returning true stops the default back handling from also running and closing the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume()
    {
        // 最前面が購入履歴の場合は詳細表示を閉じる
        View top = contentLayout.getChildAt(contentLayout.getChildCount() - 1);
        // When the layout has no children getChildAt returns null, and the instanceof check is
        // simply false.
        if (top instanceof PurchaseHistoryView)
        {
            ((PurchaseHistoryView)top).closeDetailView();
        }
        
        super.onResume();

        // Clears the current contents selection each time settings come to the front.
        contentsManager.setCurrentContents((ContentsInfo) null);
        
        networkConnection.resume();
        syncManager.resume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Marks sync as paused; onResume undoes this through syncManager.resume().
        syncManager.paused = true;
        networkConnection.pause();
        // Notification settings are written only when the activity is actually finishing, not on
        // every pause.
        if (isFinishing())
        {
            PublusFirebaseMessagingService.saveNotificationSettings(this);
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The network connection is started before the contents manager is told the activity has
        // started.
        networkConnection.start();
        contentsManager.onActivityStart();
    }
    
    @Override
    public void onStop()
    {
        // 最前面が購入履歴の場合は詳細表示を閉じる
        View top = contentLayout.getChildAt(contentLayout.getChildCount() - 1);
        if (top instanceof PurchaseHistoryView)
        {
            ((PurchaseHistoryView)top).closeDetailView();
        }
        
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Releases the whole tree from the root: each screen unregisters its observers and
        // releases its children.
        topPreference.release();
        topPreference = null;
    }
    
    /**
     * Either argument may be null; before is null for the first screen shown and after is null
     * when popping the last view.
     */
    private void replaceView(View before, View after)
    {
        if (before != null)
        {
            contentLayout.removeView(before);
        }
        if (after != null)
        {
            contentLayout.addView(after);
        }
    }
    
    /**
     * 設定画面リストの構築<br>
     * 
     * @param resId
     *            構築を行う元データ(resource ID)
     * @return 構築された設定画面表示部(トップメニュー）
     */
    private PublisPreferenceScreen inflatePreferences(int resId)
    {
        // The parser is closed in the finally block whether parsing succeeds or throws.
        XmlResourceParser prefs = this.getResources().getXml(resId);
        // Stack of PreferenceScreen elements currently open in the XML; activePreferenceScreen
        // tracks its top and receives new children.
        ArrayList<PublisPreferenceScreen> screens = new ArrayList<PublisPreferenceScreen>();
        PublisPreferenceScreen activePreferenceScreen = null;
        final String PUBLIS_PREFIX = "Publis";
        final String PreferenceScreen = "PreferenceScreen";
        
        try
        {
            PublisPreference targetPreference = null;
            String className = null;
            
            int eventType = XmlPullParser.START_DOCUMENT;
            String targetName = null;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // getName returns null for text events; only START_TAG and END_TAG branches
                // dereference targetName.
                eventType = prefs.next();
                targetName = prefs.getName();
                
                if (eventType == XmlPullParser.START_TAG)
                {
                    AttributeSet attrs = Xml.asAttributeSet(prefs);
                    
                    className = prefs.getName();
                    // The tag name is prefixed to pick the class, so "Preference" becomes
                    // "PublisPreference" and "CheckBoxPreference" becomes
                    // "PublisCheckBoxPreference", which maps to PublisPreferenceCheckBox.
                    className = PUBLIS_PREFIX + className;
                    targetPreference = null;
                    if (className.equals("PublisPreferenceScreen"))
                    {
                        targetPreference = new PublisPreferenceScreen(this, attrs);
                    }
                    else if (className.equals("PublisPreference"))
                    {
                        targetPreference = new PublisPreference(this, attrs);
                        // Only plain Preference tags read process children; parseProcesses
                        // advances the parser to this tag's end tag, so the outer loop continues
                        // after it.
                        parseProcesses(prefs, targetPreference);
                    }
                    else if (className.equals("PublisPreferenceCategory"))
                    {
                        targetPreference = new PublisPreferenceCategory(this, attrs);
                    }
                    else if (className.equals("PublisCheckBoxPreference"))
                    {
                        targetPreference = new PublisPreferenceCheckBox(this, attrs);
                    }
                    else if (className.equals("PublisPurchaseHistoryScreen"))
                    {
                        targetPreference = new PublisPurchaseHistoryScreen(this, attrs);
                    }
                    
                    // Any other tag name, including a process tag under an element other than
                    // Preference, ends parsing here; the IOException is caught below and the tree
                    // built so far is returned.
                    if (targetPreference == null)
                    {
                        throw new IOException("SettingActivity:Can't create" + className);
                    }
                    
                    // A screen is pushed, added as a child item of the enclosing screen, then
                    // becomes the target for later items; for root containing sub the stack
                    // becomes [root, sub].
                    if (targetName.equals(PreferenceScreen))
                    {
                        screens.add((PublisPreferenceScreen)targetPreference);
                        if (activePreferenceScreen != null)
                        {
                            activePreferenceScreen.addPreference(targetPreference);
                        }
                        activePreferenceScreen = (PublisPreferenceScreen)targetPreference;
                    }
                    else
                    {
                        if (activePreferenceScreen != null)
                        {
                            // The account takeover item is added only if no account exists at
                            // build time; it is not re-added if the account later disappears.
                            if (targetPreference.keyResId == R.string.setting_key_takeover)
                            {
                                // アカウントの引き継ぎはアカウントが無い場合のみ追加する
                                if (((PBApplication)getApplication()).getAccountManager().getAccount() == null)
                                {
                                    activePreferenceScreen.addPreference(targetPreference);
                                }
                            }
                            else
                            {
                                activePreferenceScreen.addPreference(targetPreference);
                            }
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    // Closing a screen pops it and makes its parent active; when the root closes
                    // the stack empties and activePreferenceScreen is left pointing at the root.
                    if (targetName.equals(PreferenceScreen))
                    {
                        screens.remove(screens.size() - 1);
                        if (screens.size() > 0)
                        {
                            activePreferenceScreen = (PublisPreferenceScreen)screens.get(screens.size() - 1);
                        }
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            // Parsing errors are only logged; the partially built tree is still returned.
            Log.w("PUBLIS", "SettingActivity:XmlPullParserException :" + e.getMessage());
        }
        catch (IOException e)
        {
            Log.w("PUBLIS", "SettingActivity:IOException :" + e.getMessage());
        }
        finally
        {
            prefs.close();
        }
        
        // For balanced XML this is the outermost screen, because the root's END_TAG leaves the
        // variable unchanged.
        return activePreferenceScreen;
    }
    
    /**
     * &lt;process&gt; タグ群のパース
     * 
     * @param prefs
     *            total XML message
     * @param preference
     *            対象となるPreference
     */
    private void parseProcesses(XmlResourceParser prefs, PublisPreference preference)
    {
        try
        {
            
            // Expects the parser to sit on the Preference start tag, as it does when called from
            // inflatePreferences.
            if (prefs.getEventType() == XmlPullParser.START_TAG)
            {
                // The parent tag name is used to find the matching end tag that ends this loop.
                String parentTagName = prefs.getName();
                String targetTag = null;
                int eventType = XmlPullParser.START_DOCUMENT;
                
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    eventType = prefs.next();
                    targetTag = prefs.getName();
                    
                    // Only process child tags are handled; other events and tags inside the
                    // preference are skipped.
                    if (eventType == XmlPullParser.START_TAG && targetTag.equals("process"))
                    {
                        AttributeSet attrs = Xml.asAttributeSet(prefs);
                        // The process kind is read from the android:process attribute of the
                        // process tag.
                        TypedArray attributeArray = obtainStyledAttributes(attrs, new int[] { android.R.attr.process });
                        String processName = attributeArray.getString(0);
                        attributeArray.recycle();
                        // Resources.NotFoundException is unchecked and not caught here or in
                        // inflatePreferences, so it propagates out of onCreate.
                        if (processName == null)
                        {
                            throw new Resources.NotFoundException("SettingActivity:\"process\"tag must have \"process\" attribute");
                        }
                        
                        PublisPreferenceProcessInterface createdProcess = null;
                        
                        if (processName.equals("intent"))
                        {
                            attrs = Xml.asAttributeSet(prefs);
                            createdProcess = new launchIntent(this, attrs);
                        }
                        else if (processName.equals("initializeSetting"))
                        {
                            attrs = Xml.asAttributeSet(prefs);
                            createdProcess = new initializeSetting(this);
                        }
                        else if (processName.equals("get_version_number"))
                        {
                            attrs = Xml.asAttributeSet(prefs);
                            createdProcess = new getVersionNumber(this);
                        }
                        else if (processName.equals("checkaccountavailable"))
                        {
                            attrs = Xml.asAttributeSet(prefs);
                            createdProcess = new checkAccountAvailable(this, attrs);
                        }
                        else if (processName.equals("observeaccount"))
                        {
                            attrs = Xml.asAttributeSet(prefs);
                            createdProcess = new observeAccount(this, attrs);
                        }
                        else
                        {
                            Log.w("PUBLIS", "SettingActivity:createPreferenceData() Invalid \"process\" attribute found");
                            // Unknown process names are logged and skipped; the loop continues
                            // with the next event.
                            continue;
                        }
                        
                        // Pre-processing runs immediately against this preference with a null
                        // result and is not stored, so its change to title or enabled is in place
                        // before the item is added to a screen.
                        if (createdProcess.getType() == PublisPreferenceProcessInterface.PROCESS_TYPE_IN_PRE_PROCESSING)
                        {
                            // 事前処理であれば特別に実走
                            ((PreProcess)createdProcess).process(preference, null);
                        }
                        else
                        {
                            // 管理リストへの登録
                            preference.processes.add(createdProcess);
                        }
                    }
                    else if (eventType == XmlPullParser.END_TAG && parentTagName.equals(prefs.getName()))
                    {
                        // Stops at the preference's own end tag so the caller resumes parsing
                        // after it.
                        break;
                    }
                }
                
            }
        }
        catch (XmlPullParserException e)
        {
            // On a parse error the preference keeps whatever processes were registered before the
            // failure.
            logException(e);
        }
        catch (IOException e)
        {
            logException(e);
        }
    }

    /**
     * Throwableを例外ログに出力する。
     * @param e
     */
    private static void logException(Exception e)
    {
        // A null message is logged as an empty string.
        String emsg = e.getMessage();
        Log.e("PUBLIS", "SettingActivity:" + e.getClass().getName() + ":" + (emsg == null ? "" : emsg));
        e.printStackTrace();
    }

    /**
     * 設定画面リストのアイテムコンテンツ情報
     */
    class PublisPreference
    {
        /**
         * 現在の設定画面用のコンテキスト(Activity)
         */
        Context context = null;
        /**
         * Read from android:title; getVersionNumber may rewrite it at parse time.
         */
        String title = null;
        /**
         * クリック時に処理するプロセスのリスト
         */
        /* package */ArrayList<PublisPreferenceProcessInterface> processes = new ArrayList<PublisPreferenceProcessInterface>();
        /**
         * Only a positive resource id is applied in createView.
         */
        int backgroundResId = 0;
        /**
         * Set by the account processes; false greys the title in inflateLayout and makes the
         * adapter report the row as not selectable.
         */
        boolean enabled = true;
        /**
         * Resource id from android:key, or 0 when the attribute is absent; used as the key for
         * checkbox values and to spot the takeover item.
         */
        int keyResId;
        /**
         * Used as the adapter's view type, so it must stay within 0 to 3 to match
         * getViewTypeCount.
         */
        protected int viewType = 0;
        
        /**
         * コンストラクタ
         */
        public PublisPreference(Context context, AttributeSet attrs)
        {
            this.context = context;
            readAttributes(context, attrs);
        }
        
        /**
         * viewType(リスト表示用)を取得する<br>
         * 0:PublisPreferenceScreen、上記以外<br>
         * 1:PublisPreferenceCategory<br>
         * 2:PublisCheckBoxPreference<br>
         * 3:PublisPurchaseHistoryScreen<br>
         * 
         * @return ListViewで表示するViewの種類をIntで返す
         */
        public final int getViewType()
        {
            return viewType;
        }
        
        /**
         * 処理の取得
         * 
         * @param index
         *            プロセスID
         * @return プロセスの中身
         */
        public final PublisPreferenceProcessInterface getProcess(int index)
        {
            // index must be below processes.size(), otherwise ArrayList throws
            // IndexOutOfBoundsException.
            return processes.get(index);
        }
        
        /**
         * 設定画面リストに表示するViewの作成
         * 
         * @return 作成されたView
         */
        public View createView()
        {
            // Plain rows use the base layout with title only; subclasses override this to add
            // widgets.
            View view = inflateLayout(R.layout.setting_preference);
            if (backgroundResId > 0)
            {
                view.setBackgroundResource(backgroundResId);
            }
            
            return view;
        }

        /**
         * layoutの設定を行う<br>
         * titleがnullでない場合はtitleを設定する<br>
         * enableがfalseの場合、タイトルの文字色を無効色に変更する<br>
         * 
         * @param resourceId
         *            設定データ情報ID
         */
        protected final View inflateLayout(int resourceId)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent so the caller can attach the view to a list row or frame.
            View rootView = inflater.inflate(resourceId, null);
            
            final String title = this.title;
            // When no title was given, the text from the layout is left as is.
            if (title != null)
            {
                TextView textView = (TextView)rootView.findViewById(R.id.pref_title);
                if (textView != null)
                {
                    textView.setText(title);
                    if (!enabled)
                    {
                        // Only the disabled colour is set; because every row is inflated fresh, an
                        // enabled row keeps the layout's default colour.
                        textView.setTextColor(getResources().getColor(R.color.setting_disable));
                    }
                }
            }
            
            return rootView;
        }
        
        /**
         * xmlソース用パラメータの読み込み
         * 
         * @param attrs
         *            属性情報
         */
        private void readAttributes(Context context, AttributeSet attrs)
        {
            // The requested attributes map to indices 0 (title) and 1 (key), which is what the
            // switch below tests.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.title, android.R.attr.key });
            // getIndexCount counts only the attributes actually present, so a missing key leaves
            // keyResId at 0.
            int attrCount = array.getIndexCount();
            
            for (int i = 0; i < attrCount; i++)
            {
                int index = array.getIndex(i);
                switch (index)
                {
                case 0:
                    title = array.getString(index);
                    break;
                case 1:
                    keyResId = array.getResourceId(index, 0);
                    break;
                }
            }
            // TypedArray must be recycled after use; no values are read from it afterwards.
            array.recycle();
        }
        
        /**
         * リソースの破棄
         */
        public void release()
        {
            // After this, processes is null, so onClick or addPreference on this item would fail.
            processes.clear();
            processes = null;
            return;
        }
        
        /**
         * 設定画面リストのクリック時処理
         * 
         * @param view
         *            クリックされた View
         */
        public void onClick(View view)
        {
            // Runs only the on-click processes, in declaration order; notified processes stored in
            // the same list are skipped here.
            int size = processes.size();
            PublisPreferenceProcessInterface target = null;
            for (int i = 0; i < size; i++)
            {
                target = processes.get(i);
                if (target.getType() == PublisPreferenceProcessInterface.PROCESS_TYPE_IN_ON_CLICK_PROCESSING)
                {
                    target.process(this, null);
                }
            }
        }
    }
    
    /**
     * 設定画面表示のためのアイテムリスト<br>
     * ListAdapterを継承しListViewやGridViewのアイテムとなる<br>
     * ListViewに表示するViewを生成する場合にもつかわれる<br>
     */
    class PublisPreferenceListAdapter extends BaseAdapter
    {
        /**
         * Items appear in the order addPreference was called, which is their order in the XML.
         */
        final ArrayList<PublisPreference> items = new ArrayList<PublisPreference>();
        
        /**
         * コンストラクタ
         */
        public PublisPreferenceListAdapter()
        {
            super();
        }
        
        /**
         * 全アイテム数を返す
         */
        @Override
        public int getCount()
        {
            return items.size();
        }
        
        /**
         * 選択されているアイテムを返す
         */
        @Override
        public Object getItem(int index)
        {
            return this.getPreference(index);
        }
        
        /**
         * アイテムIDを返す
         */
        @Override
        public long getItemId(int index)
        {
            // The position doubles as the item id.
            return index;
        }
        
        /**
         * 選択されているアイテムを返す
         */
        public final PublisPreference getPreference(int index)
        {
            return items.get(index);
        }
        
        /**
         * ListViewに表示するViewを取得する
         * viewType(リスト表示用)を取得する<br>
         * 0:PublisPreferenceScreen、上記以外<br>
         * 1:PublisPreferenceCategory<br>
         * 2:PublisCheckBoxPreference<br>
         * 3:PublisPurchaseHistoryScreen<br>
         */
        @Override
        public int getItemViewType(int position)
        {
            // The type comes from the item's viewType field set in each subclass constructor.
            PublisPreference item = items.get(position);
            int viewType = item.getViewType();
            return viewType;
        }
        
        /**
         * ListViewに表示するViewTypeの取得
         */
        @Override
        public int getViewTypeCount()
        {
            // ListView requires every type returned by getItemViewType to be below this count; the
            // types used are 0 to 3.
            return 4;
        }
        
        /**
         * 指定インデックス位置のアイテムを返す
         * 
         * @param position
         *            有効かを確認するインデックス
         * @param convertView
         *            リストで使用する、表示済みビューのオブジェクト。
         * @param parent
         *            選択した行を含む View
         * @return 作成された Viewを返す
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new view is built on every call and convertView is not reused, so each row shows
            // the current title and enabled state.
            PublisPreference item = items.get(position);
            return item.createView();
        }
        
        /**
         * 指定インデックス位置のアイテムが選択可能かを返す<br>
         * PublisPreferenceCategoryの場合は選択不可
         */
        @Override
        public boolean isEnabled(int position)
        {
            PublisPreference item = items.get(position);
            
            // Category rows are headers and never selectable, whatever their enabled flag.
            if (item instanceof PublisPreferenceCategory)
            {
                return false;
            }
            return item.enabled;
        }
    }
    
    /****************************************************************
     * 各種Preference
     ****************************************************************/
    
    /**
     * 設定画面表示用カテゴリーアイテム
     */
    class PublisPreferenceCategory extends PublisPreference
    {
        /**
         * コンストラクタ
         */
        public PublisPreferenceCategory(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Type 1 matches the category case in getItemViewType.
            viewType = 1;
        }
        
        @Override
        public final View createView()
        {
            return inflateLayout(R.layout.setting_preference_category);
        }
    }
    
    /**
     * 設定画面表示用設定項目
     */
    protected class PublisPreferenceScreen extends PublisPreference implements AdapterView.OnItemClickListener, Observer
    {
        /**
         * One adapter per screen, kept for the screen's lifetime and reused by every showView
         * call.
         */
        private final PublisPreferenceListAdapter adapter = new PublisPreferenceListAdapter();
        
        /** PublisPreferenceItemに追加したすべてのObservableクラス */
        private ArrayList<Observable> observables = new ArrayList<Observable>();

        /**
         * Created on the thread that builds the tree in onCreate, so posted updates run on that
         * thread.
         */
        private Handler handler = new Handler();
        
        /**
         * コンストラクタ
         */
        public PublisPreferenceScreen(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            viewType = 0;
        }
        
        /**
         * 子アイテムの追加
         * 
         * @param preference
         *            追加するアイテム
         */
        public final void addPreference(PublisPreference preference)
        {
            // The preference's processes must already be parsed, as inflatePreferences does before
            // calling this, or its notified processes are not registered.
            adapter.items.add(preference);
            
            ArrayList<PublisPreferenceProcessInterface> processes = preference.processes;
            int processesCount = processes.size();
            for (int i = 0 ; i < processesCount ; i++)
            {
                // 通知タイプのプロセスを確認する
                PublisPreferenceProcessInterface process = preference.getProcess(i);
                if (process.getType() == PublisPreferenceProcessInterface.PROCESS_TYPE_IN_NOTIFIED_PROCESSING)
                {
                    Class<?> cls = ((ObserveProcess)process).getObservedClass();
                    // Only the account manager is supported as an observed source; any other class
                    // is ignored.
                    if (cls == MGAccountManager.class)
                    {
                        PBApplication application = (PBApplication)((SettingActivity)context).getApplication();
                        MGAccountManager observable = application.getAccountManager();
                        observables.add(observable);
                        // java.util.Observable.addObserver does not add an observer twice, while
                        // the observables list may hold duplicates; deleting an absent observer in
                        // release has no effect.
                        observable.addObserver(this);
                    }
                }
            }
        }
        
        @Override
        public void update(Observable observable, Object data)
        {
            // The notification may arrive on another thread, so the work is posted to the
            // handler's thread before touching the adapter.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // After the activity starts finishing, nothing is updated.
                    if (isFinishing())
                    {
                        // SettingActivity が既に finished 状態にある場合は何もしない
                        return;
                    }

                    boolean needNotifyDataSetChanged = false;
                    
                    // アイテムの各項目を通知タイプのプロセスの実行対象としてチェック
                    // 実行対象の場合は実施を行う
                    for (int adapterIndex = 0 ; adapterIndex < adapter.getCount() ; adapterIndex ++)
                    {
                        PublisPreference preference = adapter.getPreference(adapterIndex);
                        ArrayList<PublisPreferenceProcessInterface> processes = preference.processes;
                        int processesCount = processes.size();
                        for (int i = 0 ; i < processesCount ; i++)
                        {
                        	// 通知タイプのプロセスを確認する
                            PublisPreferenceProcessInterface process = preference.getProcess(i);
                            // The observed class is compared with observable.getClass() by exact
                            // equality, so only notifications from that exact class trigger the
                            // process.
                            if (process.getType() == PublisPreferenceProcessInterface.PROCESS_TYPE_IN_NOTIFIED_PROCESSING
                                    && ((ObserveProcess)process).getObservedClass() == observable.getClass())
                            {
                                // A process returns true when it may have changed the item;
                                // observeAccount returns true for every Integer result.
                                if (process.process(preference, data))
                                {
                                    needNotifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                    // 1つでも変化があれば更新する
                    if (needNotifyDataSetChanged)
                    {
                        // Refreshing rebuilds visible rows through getView, picking up new enabled
                        // states.
                        adapter.notifyDataSetChanged();
                    }
                };
            });
        }

        @Override
        public final View createView()
        {
            View view = inflateLayout(R.layout.setting_preference);
            
            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.pref_widget_frame);
            // Without a widget frame the row is shown without the arrow.
            if (linearLayout == null)
            {
                return view;
            }
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.productslist_arrow);
            // The arrow image marks the row as opening another screen.
            linearLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
            
            return view;
        }
        
        /**
         * Viewのクリック時処理<br>
         * クリック位置のアイテムを表示
         */
        @Override
        public final void onClick(View view)
        {
            // Opening the sub-screen replaces the base behaviour, so processes stored on a screen
            // item never run on click.
            showView();
        }
        
        /**
         * ビューの表示：リスト本体<br>
         * リスナーとして、"this"を設定する
         * 
         * @return true (成功時)
         */
        protected final boolean showView()
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new layout is inflated each time the screen is shown, while the adapter is shared
            // between them.
            SizeChangeCatchableLinearLayout tableLayout = (SizeChangeCatchableLinearLayout)inflater.inflate(R.layout.setting_preference_screen, null);
            if (tableLayout == null)
            {
                return false;
            }
            
            // タイトルの設定
            TextView titleBar = (TextView)tableLayout.findViewById(android.R.id.title);
            if (titleBar != null)
            {
                titleBar.setText(title);
                // GA計測 : 「アカウント」-「サインイン・アウト」を選択し画面表示する
                String base = SettingActivity.this.getResources().getString(R.string.setting_signing);
                // The analytics call is made only when the title equals the sign-in/out string
                // resource.
                if (base.equals(title))
                {
                    AnalyticsConfig.getGaQueryParam("sign_in_out");
                }
            }
            
            // FrameLayoutの取得
            FrameLayout frameLayout = (FrameLayout)tableLayout.findViewById(R.id.setting_preference_contents);
            if (frameLayout == null)
            {
                // The screen layout must contain this frame; its absence is treated as a
                // programming error.
                throw new RuntimeException("PublisPreferenceScreen : showView() couldn't find \"setting_preference_contents\"");
            }
            
            // ListViewの構築と取得
            ListView listView = (ListView)inflater.inflate(R.layout.setting_listview, null);
            if (listView == null)
            {
                throw new RuntimeException("PublisPreferenceScreen : showView() couldn't inflate \"setting_listview\"");
            }
            // Removes list dividers.
            listView.setDivider(null);
            
            frameLayout.addView(listView);
            
            // OnItemClickListenerの設定
            listView.setOnItemClickListener(this);
            
            // Setting the shared adapter makes the list show this screen's children.
            listView.setAdapter(adapter);
            
            // The content frame takes focus when the screen is shown.
            frameLayout.setFocusable(true);
            frameLayout.setFocusableInTouchMode(true);
            frameLayout.requestFocus();
            
            // 戻るボタン
            View view = tableLayout.findViewById(R.id.setting_preference_screen_back_button);
            
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With two or more views the button pops like the back key; on the root screen
                    // it asks the activity to go back, leaving settings.
                    if (viewStack.size() >= 2)
                    {
                        SettingActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    }
                    else
                    {
                        SettingActivity.this.onBackPressed();
                    }
                }
            });
            
            // Pushes this screen on top of whatever is showing; on the first call the stack is
            // empty and nothing is removed.
            View before = null;
            if (viewStack.size() > 0)
            {
                before = viewStack.get(viewStack.size() - 1);
            }
            replaceView(before, tableLayout);
            viewStack.add(tableLayout);
            
            return true;
        }
        
        /**
         * 子アイテムに対するクリック時処理
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The adapter item at the clicked position decides what happens: subclasses open
            // screens or toggle values, plain items run their click processes.
            PublisPreference preference = (PublisPreference)parent.getItemAtPosition(position);
            preference.onClick(view);
        }
        
        /**
         *  リソースの破棄
         */
        @Override
        public final void release()
        {
            // Unregisters this screen from every observable it joined in addPreference so no
            // update arrives after release.
            int size = observables.size();
            for (int i = 0 ; i < size ; i ++)
            {
                observables.get(i).deleteObserver(this);
            }
            observables = null;
            
            // Releases child items; a child screen recursively releases its own children and
            // observers.
            int adapterCount = adapter.getCount();
            for(int i = 0; i < adapterCount; i++){
                PublisPreference preference = adapter.getPreference(i);
                preference.release();
            }
            
            handler = null;
            super.release();
        }
    }
    
    /**
     * チェックボックスを設定画面リストに表示するためのアイテム
     */
    class PublisPreferenceCheckBox extends PublisPreference
    {
        /**
         * コンストラクタ
         */
        public PublisPreferenceCheckBox(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Type 2 matches the checkbox case in getItemViewType.
            viewType = 2;
        }
        
        @Override
        public final View createView()
        {
            
            View linearLayout = inflateLayout(R.layout.setting_preference);
            
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup contentLayout = (ViewGroup)linearLayout.findViewById(R.id.pref_widget_frame);
            if (contentLayout != null)
            {
                // The checkbox layout is attached inside the row's widget frame.
                inflater.inflate(R.layout.setting_preference_checkbox, contentLayout);
            }
            
            PublisPreferenceManager manager = PublisPreferenceManager.getInstance();
            // The stored value is unboxed, so the manager must return a non-null Integer for this
            // key.
            int flag = (Integer)manager.getValue(keyResId);
            
            CheckBox checkBox = (CheckBox)linearLayout.findViewById(R.id.preference_checkbox);
            // The checkbox itself ignores taps, so touches reach the list row and come back
            // through onItemClick to onClick below.
            checkBox.setClickable(false);
            // Only the value 1 shows checked; any other stored value shows unchecked.
            if (flag == 1)
            {
                checkBox.setChecked(true);
            }
            else
            {
                checkBox.setChecked(false);
            }
            return linearLayout;
        }
        
        /**
         * Viewのクリック時処理<br>
         * チェックボックスの選択状態を変更
         */
        @Override
        public final void onClick(View view)
        {
            // view is the row passed from onItemClick; a row without the checkbox is ignored.
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.preference_checkbox);
            if (checkBox == null)
            {
                return;
            }
            
            PublisPreferenceManager manager = PublisPreferenceManager.getInstance();
            
            // The box and the stored value are flipped together: checked becomes 0, unchecked
            // becomes 1.
            if (checkBox.isChecked())
            {
                checkBox.setChecked(false);
                manager.setValue(keyResId, 0);
            }
            else
            {
                checkBox.setChecked(true);
                manager.setValue(keyResId, 1);
            }
            
            // Saved on every toggle.
            manager.save();
        }
    }
    
    /**
     * 購入済みアイテムを確認するための設定画面リストアイテムコンテンツ情報<br>
     */
    class PublisPurchaseHistoryScreen extends PublisPreference
    {
        /**
         * コンストラクタ
         */
        public PublisPurchaseHistoryScreen(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Type 3 matches the purchase history case in getItemViewType.
            viewType = 3;
        }
        
        /**
         * Viewのクリック時に呼ばれる処理<br>
         * 購入済みアイテムリストの表示及び、クリック処理を登録
         */
        @Override
        public final void onClick(View view)
        {
            // A new history view with its own set of managers is created on every click.
            PurchaseHistoryView historyView = new PurchaseHistoryView(context);
            PBApplication application = (PBApplication)getApplication();
            historyView.setManagers(application.getContentsManager(),
                                    application.getDatabaseManager(),
                                    application.getFileManager(),
                                    application.getDownloadServiceManager(),
                                    application.getSyncManager(),
                                    application.getCoinManager());
            // buildViewInfoにもマネージャを設定する
            historyView.mBuildViewInfo
                    = new StoreViewBuilder.BuildViewInfo(context,
                                                         application.getDownloadManager(),
                                                         application.getFileManager(),
                                                         application.getDatabaseManager(),
                                                         application.getContentsManager(),
                                                         application.getDownloadServiceManager(),
                                                         application.getTaskManager(),
                                                         application.getNetworkConnection(),
                                                         application.getAccountManager(),
                                                         application.getSyncManager(),
                                                         application.getCoinManager());
            
            // Pushed like a sub-screen, so the back key reaches it through onKeyDown and can
            // either be consumed by it or pop it.
            View before = null;
            if (viewStack.size() > 0)
            {
                before = viewStack.get(viewStack.size() - 1);
            }
            replaceView(before, historyView);
            viewStack.add(historyView);
            // Its back button does the same, instead of closing the settings.
            historyView.findViewById(R.id.purchase_history_back_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The history view sits above at least the screen that listed it, so the stack
                    // has two or more entries and onKeyDown pops or forwards to it.
                    SettingActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            });
        }
    }
    
    
    /**
     * ClickIntentのインタフェース
     */
    interface PublisPreferenceProcessInterface
    {
        /**
         * result is null for pre-processing and click processes and carries the notification data
         * for notified ones; true means the item may have changed.
         */
        boolean process(PublisPreference selectedPreference, Object result);
        /**
         * Pre-processing runs once at parse time, click processing on each row click, notified
         * processing on each account update.
         */
        public static final int PROCESS_TYPE_IN_PRE_PROCESSING = 1;
        public static final int PROCESS_TYPE_IN_ON_CLICK_PROCESSING = 2;
        public static final int PROCESS_TYPE_IN_NOTIFIED_PROCESSING = 3;
        public int getType();
    }
    
    /**
     * 設定画面を開く前に処理を行うプロセスの抽象クラス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装する。共通処理はここに記述
     */
    abstract class PreProcess implements PublisPreferenceProcessInterface
    {
        @Override
        public final int getType()
        {
            // Makes parseProcesses run the process immediately instead of storing it.
            return PROCESS_TYPE_IN_PRE_PROCESSING;
        }
    }
    
    /**
     * 設定画面でクリックされた場合にイベントを処理するプロセスの抽象クラス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、クリックインテントに利用される。共通処理はここに記述
     */
    abstract class OnClickProcess implements PublisPreferenceProcessInterface
    {
        public final int getType()
        {
            // Makes the process stored and run from PublisPreference.onClick.
            return PROCESS_TYPE_IN_ON_CLICK_PROCESSING;
        }
    }
    
    /**
     * 通知時に処理を行うプロセスの抽象クラス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装する。共通処理はここに記述
     */
    abstract class ObserveProcess implements PublisPreferenceProcessInterface
    {
        @Override
        public final int getType()
        {
            // Makes the process stored and registered by addPreference for observation.
            return PROCESS_TYPE_IN_NOTIFIED_PROCESSING;
        }
        
        /**
         * 監視クラスの取得
         * @return 監視対象のクラス型
         */
        public abstract Class<?> getObservedClass();
    }
    
    /**
     * Intentを立ち上げるプロセス
     * targetPackage、data、targetClass、title、actionの各属性からIntentを構築する。
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、クリックインテントに利用する。
     */
    class launchIntent extends OnClickProcess
    {
        /**
         * Built once in the constructor and reused on every click.
         */
        Intent intent = null;
        
        /**
         * Intentを構築するコンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param attrs
         *            属性情報
         */
        public launchIntent(Context context, AttributeSet attrs)
        {
            intent = new Intent();
            // The attribute ids map to indices 0 to 5 in the order listed, which the switch below
            // uses.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.targetPackage,
                android.R.attr.data, android.R.attr.targetClass, android.R.attr.title, android.R.attr.targetActivity, android.R.attr.action });
            
            int attrCount = array.getIndexCount();
            for (int i = 0; i < attrCount; i++)
            {
                int index = array.getIndex(i);
                String temp = array.getString(index);
                
                switch (index)
                {
                // Index 0, targetPackage, sets the package used by the class name in case 2.
                case 0:
                {
                    /* パッケージの設定 */
                    intent.setPackage(temp);
                    break;
                }
                case 1:
                {
                    /* 詳細設定の設定 */
                    int id = array.getResourceId(1, -1);
                    // A resource reference yields a positive id, sent as an Integer that
                    // SettingActivity.onCreate reads as its XML; a plain string is sent as is.
                    intent.putExtra("data", id > 0 ? (Serializable)Integer.valueOf(id) : (Serializable)temp);
                    // The URI is always set from the attribute's string form, whether or not it
                    // was a resource reference.
                    intent.setData(Uri.parse(temp));
                    break;
                }
                case 2:
                {
                    /* クラスの設定 */
                    String pack = intent.getPackage();
                    // The class is applied only if the package was already set when this attribute
                    // is read; otherwise it is dropped.
                    if (pack != null)
                    {
                        intent.setClassName(pack, temp);
                        // SINGLE_TOP reuses the target activity if it is already on top of the
                        // task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    break;
                }
                case 3:
                {
                    // Index 3, title, is passed as the "title" extra.
                    intent.putExtra("title", temp);
                    break;
                }
                case 5:
                {
                    // Index 5, action, sets the Intent action.
                    intent.setAction(temp);
                    break;
                }
                }
            }
            array.recycle();
        }
        
        @Override
        public final boolean process(PublisPreference selectedPreference, Object result)
        {
            // Marks the launch as coming from settings; since the same Intent is reused the extra
            // is simply overwritten.
            intent.putExtra("Setting", true);
            startActivity(intent);
            return true;
        }
    }
    
    /**
     * 設定を初期化するプロセス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、クリックインテントに利用する。
     */
    class initializeSetting extends OnClickProcess
    {
        Context context = null;
        public initializeSetting(Context context)
        {
            super();
            this.context = context;
        }
        
        @Override
        public final boolean process(PublisPreference selectedPreference, Object result)
        {
            // Asks for confirmation before resetting; nothing changes until the positive button is
            // pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.setting_initsetting_message);
            
            builder.setNegativeButton(R.string.setting_initsetting_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            
            builder.setPositiveButton(R.string.setting_initsetting_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    PublisPreferenceManager manager = PublisPreferenceManager.getInstance();
                    // A null manager makes the reset a no-op without a message.
                    if (manager == null)
                    {
                        return;
                    }
                    
                    // Resets the stored preference values to their initial values.
                    manager.applyInitialValues();
                    
                    // 完了の通知は遅らせて表示する
                    Handler handler = new Handler();
                    // The completion toast is delayed by 300 ms.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, R.string.setting_initsetting_completed, Toast.LENGTH_SHORT).show();
                        }
                    }, 300);
                }
            });
            
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Returning true consumes the key, so only keys that MGDialogManager rejects
                    // as dismiss keys reach the dialog's default handling.
                    return MGDialogManager.isDismissKey(keyCode);
                }
            });
            
            // ダイアログを表示する
            AlertDialog dialog = builder.show();
            // The dialog is registered together with the context that shows it.
            MGDialogManager.registerDialogContext(dialog, context);
            
            return true;
        }
    }
    
    /**
     * バージョンナンバーを表示するプロセス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、表示前プロセスとして利用する。
     */
    class getVersionNumber extends PreProcess
    {
        final String packageName;
        
        /**
         * コンストラクタ
         */
        public getVersionNumber(Context context)
        {
            super();
            // The package name is captured once at construction.
            packageName = context.getPackageName();
        }
        
        @Override
        public final boolean process(PublisPreference selectedPreference, Object result)
        {
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                // Appends the version with one space; a title T and versionName V give "T V".
                String title = String.format("%s %s", selectedPreference.title, packageInfo.versionName);
                selectedPreference.title = title;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // If the package is not found, the title stays unchanged and the method still
                // reports success.
                e.printStackTrace();
            }
            // 処理成功
            return true;
        }
    }
    
    /**
     * ログイン状態かを判定して、有効/無効状態を設定するプロセス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、表示前プロセスとして利用する。
     */
    class checkAccountAvailable extends PreProcess
    {
        /**
         * Read from android:data; the values checked are "disable_if_signin" and
         * "disable_if_signout".
         */
        String preferenceKey = null;
        
        /**
         * コンストラクタ
         */
        public checkAccountAvailable(Context context, AttributeSet attrs)
        {
            super();
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.data });
            
            int attrCount = array.getIndexCount();
            for (int i = 0; i < attrCount; i++)
            {
                int index = array.getIndex(i);
                switch (index)
                {
                case 0:
                    // Index 0 is the only requested attribute, android:data.
                    preferenceKey = array.getString(index);
                    break;
                }
            }
            array.recycle();
        }
        
        @Override
        public final boolean process(PublisPreference selectedPreference, Object result)
        {
            boolean isSuccess = true;
            PBApplication application = (PBApplication)getApplication();
            // Signed in: no key enables, "disable_if_signin" disables, any other key enables.
            // Signed out: no key disables, "disable_if_signout" disables, any other key enables.
            if (application.getAccountManager().getAccount() != null)
            {
                if (preferenceKey == null)
                {
                    selectedPreference.enabled = true;
                }
                else
                {
                    if (preferenceKey.equals("disable_if_signin"))
                    {
                        selectedPreference.enabled = false;
                    }
                    else
                    {
                        selectedPreference.enabled = true;
                    }
                }
            }
            else
            {
                if (preferenceKey == null)
                {
                    selectedPreference.enabled = false;
                }
                else
                {
                    if (preferenceKey.equals("disable_if_signout"))
                    {
                        selectedPreference.enabled = false;
                    }
                    else
                    {
                        selectedPreference.enabled = true;
                    }
                }
            }
            
            // 処理成功
            return isSuccess;
        }
    }
    
    /**
     * ログイン状態変更の通知があった場合に、有効/無効状態を設定するプロセス
     * 
     * インタフェースPublisPreferenceProcessInterfaceを実装し、通知時プロセスとして利用する。
     */
    class observeAccount extends ObserveProcess
    {
        /**
         * Same key meaning as checkAccountAvailable, applied on each account notification.
         */
        String preferenceKey = null;
        
        /**
         * コンストラクタ
         */
        public observeAccount(Context context, AttributeSet attrs)
        {
            super();
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.data });
            
            int attrCount = array.getIndexCount();
            for (int i = 0; i < attrCount; i++)
            {
                int index = array.getIndex(i);
                switch(index)
                {
                case 0:
                    preferenceKey = array.getString(index);
                    break;
                }
            }
            array.recycle();
        }
        
        @Override
        public final boolean process(PublisPreference selectedPreference, Object result)
        {
            // Non-Integer notification data is ignored and reported as no change.
            if (!(result instanceof Integer))
            {
                return false;
            }
            
            // Equivalent to taking the Integer's value.
            int notifyCode = Integer.parseInt(result.toString());
            // Codes other than 1 and 2 leave the item unchanged but still return true.
            if (notifyCode == 1 || notifyCode == 2)
            {
                // 1:サインイン状態、2:サインアウト状態
                boolean isSucceeded = (notifyCode == 1);
                
                if (preferenceKey == null)
                {
                    // Without a key the item is enabled only after sign-in (code 1) and disabled
                    // after sign-out (code 2).
                    selectedPreference.enabled = (isSucceeded == true ? true : false);
                }
                else
                {
                    if (isSucceeded == true)
                    {
                        if (preferenceKey.equals("disable_if_signin"))
                        {
                            selectedPreference.enabled = false;
                        }
                        else
                        {
                            selectedPreference.enabled = true;
                        }
                    }
                    else
                    {
                        if (preferenceKey.equals("disable_if_signout"))
                        {
                            selectedPreference.enabled = false;
                        }
                        else
                        {
                            selectedPreference.enabled = true;
                        }
                    }
                    
                }
            }
            
            // 処理成功
            return true;
        }

        @Override
        public final Class<?> getObservedClass()
        {
            // Matched by addPreference to register on the account manager and by update to filter
            // notifications.
            return MGAccountManager.class;
        }
    }
}
