/*
 * Serves the files inside registered EPUB containers to other components through content URIs, as
 * a read-only ContentProvider. A caller registers a container and gets back a UriConverter. Its
 * base URI is built from the package name, the provider identifier, the content path and a
 * counter, and it keys the static container map. openAssetFile later cuts an incoming URI at the
 * slash after that counter, looks up the container and turns the entry's stream into an
 * AssetFileDescriptor. Media extensions go to seekable temporary files, cached by URL and deleted
 * on unregistration or when disk space runs short; other content goes through a pipe fed by a
 * background thread, or through a MemoryFile when createPipe can't be found.
 */
package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jp.welvimex.android.mars.core.util.MarsLog;

/**
 * <p>ContentProviderを提供するサービス。</p>
 * <p>OcfContainerは本サービス経由でコンテンツにアクセス可能とする</p>
 */
public class OcfContentProvider extends ContentProvider {

	/** 容量不足が発生したキャッシュファイルを削除するための、最小ディスク容量 */
	public static final long MINIMUM_DISK_SPACE = 10L * 1024L * 1024L; // 10MB

    /**
     * 基準となるスキームを提供する。
     * <p>本実装は、OCF内のファイルにアクセスするためのURIを特定のスキームとするため</p>
     */
    public static final class UriConverter {
    	/**
    	 * baseUri {@link UriConverter#mBaseUri}を構成するプレフィックス(スキーム部分)。
    	 */
    	private static final String BASEURI_PREFIX_PREFIX = "content://";

        /**
         * 基準となるURI {@link UriConverter#mBaseUri}を提供する型。
         * <p>baseUri= "content://" + パッケージ名 + {@link OcfContentProvider#BASEURL_PREFIX_IDENTIFIER} + "/content/" + ユニークなID + "/"</p>
         */
    	private final String mBaseUriString;
    	/**
    	 * Parsed form of mBaseUriString, used for resolving references; the string form is what
    	 * keys CONTAINER_MAP.
    	 */
    	private final URI mBaseUri;

    	/**
    	 * @param baseUriString 基準となるURI文字列
    	 * @throws NullPointerException baseUriStringがnullの場合
    	 */
    	UriConverter(String baseUriString) {
    		if(baseUriString == null) {
    			throw new NullPointerException();
    		}
    		mBaseUriString = baseUriString;
    		// URI.create throws IllegalArgumentException when the string is not valid URI syntax,
    		// for example a package name with characters not allowed in an authority.
    		mBaseUri = URI.create(baseUriString);
    	}

    	UriConverter(String packageName, int uniqueId) {
    		this(createBaseUriPrefix(packageName) + uniqueId + '/');
    	}

    	/**
    	 * URIを絶対URIに変換する
    	 * @see OcfContentProvider#absolutize
    	 */
    	public final URI absolutize(URI uri) {
    		// Resolves against this converter's own base, so a reference that climbs out of it,
    		// such as "../4/x", yields null.
    		return OcfContentProvider.absolutize(mBaseUri, uri);
    	}
    }

	/**
	 * baseUri {@link UriConverter#mBaseUri}を構成するプレフィックスを形成する。
	 * <p>既存のサービスとの衝突を避けるための識別子を含む。</p>
	 */
	public static final String BASEURL_PREFIX_IDENTIFIER = ".ocfcontentprovider";

    /** 本クラスが提供するベースパスの名前 */
    public static final String PATH_CONTENT  = "content";

    /** 本クラスが提供するベースパスの名前 */
    public static final String PATH_PREFIX = "/" + PATH_CONTENT + "/";

    /* OcfContentProviderのライフサイクルはアプリケーションプロセスと同じであるため、適切なタイミングでmapからcontainerを削除すれば十分 */
    /** OCFコンテナのマップ */
    private static final Map<String,AbstractReflowableEpubContainer> CONTAINER_MAP = new WeakHashMap<>();

    /** URIを生成する際に使用するID */
    private static int sNextId = 0;

    /**
     * <p>コンテンツを読み込めるContentResolverからStreaming Mediaのように再生可能にするため必要な、テンポラリフォルダ</p>
     * <p>直下又は作成したサブフォルダにファイルの作成を行う。</p>
     */
    private static final String MEDIA_TEMPORARY_DIRECTORY = "epub_media_temp";

    /**
     * テンポラリファイルに使用する接頭辞。
     * prefixは3文字ないとエラーになる
     */
    private static final String MEDIA_TEMPORARY_FILE_PREFIX = "epub";

    /** <p>メディアファイルの拡張子を持つ。</p> */
    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<String>();
    static {
    	// Matched exactly and case-sensitively against getFileExtensionFromUrl's result, so "MP4"
    	// would not match; only these extensions take the seekable temp-file path in
    	// openAssetFile.
    	MEDIA_EXTENSIONS.add("m4v");	// mpeg4 video
    	MEDIA_EXTENSIONS.add("3gp");	// 3gpp
    	MEDIA_EXTENSIONS.add("mp4");	// mpeg4
    	MEDIA_EXTENSIONS.add("m4a");	// mpeg4 audio
    	MEDIA_EXTENSIONS.add("aac");	// mpeg2 aac/mpeg4 aac
    	MEDIA_EXTENSIONS.add("ts");		// MPEG2 Transport Stream
    	MEDIA_EXTENSIONS.add("flac");	// flac
    	MEDIA_EXTENSIONS.add("mp3");	// mp3
    	MEDIA_EXTENSIONS.add("mid");	// midi
    	MEDIA_EXTENSIONS.add("xmf");	// midi
    	MEDIA_EXTENSIONS.add("mxmf");	// midi
    	MEDIA_EXTENSIONS.add("rtttl");	// midi
    	MEDIA_EXTENSIONS.add("rtx");	// midi
    	MEDIA_EXTENSIONS.add("ota");	// midi
    	MEDIA_EXTENSIONS.add("imy");	// midi
    	MEDIA_EXTENSIONS.add("ogg");	// ogg
    	MEDIA_EXTENSIONS.add("mkv");	// mkv
    	MEDIA_EXTENSIONS.add("wav");	// wav
    	MEDIA_EXTENSIONS.add("webm");	// webm
    }

    /**
     * <p>コンテンツを読み込んで返す際、一時ファイルを使用するときに、ファイル名とファイルの対応表</p>
     * <p>openAssetFileが呼び出された際に、指定されたファイル名を既に構築しているか判定し、再利用でき次第使う。</p>
     * <p>unregisterReflowableEpubContainerが呼び出された際に、指定されたbaseUriに関連する情報を削除し、保持する一時ファイルを削除する。</p>
     */
    private static final Map<String, File> LOCAL_TEMP_FILE_CACHE = new HashMap<String, File>();

    /**
     * Looked up once by reflection; openAssetFile uses the pipe path when this is non-null and the
     * MemoryFile path otherwise.
     */
    static final Method CREATE_PIPE_METHOD;
    static final Method GET_FILE_DESCRIPTOR;
    static {
        Method createPipeMethod = null;
        try {
            // A null parameter-type array asks for the no-argument overload; when it is absent the
            // field stays null.
            createPipeMethod = ParcelFileDescriptor.class.getMethod("createPipe", null);
        } catch (NoSuchMethodException e) {
        }
        CREATE_PIPE_METHOD = createPipeMethod;

        Method getFileDescriptorMethod = null;
        // Only looked up when createPipe is missing, so the two fields are never both non-null.
        if (CREATE_PIPE_METHOD == null) {
            try {
                getFileDescriptorMethod = MemoryFile.class.getMethod("getFileDescriptor");
            } catch (NoSuchMethodException e) {
            }
        }
        GET_FILE_DESCRIPTOR = getFileDescriptorMethod;
    }


    /**
     * 絶対URIに変換する。
     *
     * <p>
     * 本クラスは、baseUriより下の階層しか有効なURIとみなさない。
     * </p>
     *
     * @param baseUri 基準となるURI
     * @param uri 変換対象URI。絶対URI又は相対URI
     * @return 絶対URI。 null - baseUriより下の階層のURIではない場合
     */
    public static URI absolutize(URI baseUri, URI uri) {
        if(uri == null) {
            return null;
        }

        String rawPath = uri.getRawPath();
        // An empty reference with no scheme, authority, query or fragment maps straight to the
        // base itself without going through resolve.
        if(rawPath != null && rawPath.length() == 0 && uri.getScheme() == null && uri.getRawAuthority() == null && uri.getRawQuery() == null && uri.getRawFragment() == null) {
            return baseUri;
        }

        // With base ".../content/0/", "OEBPS/a.xhtml" resolves to ".../content/0/OEBPS/a.xhtml"
        // and is kept, while "../1/x" resolves to ".../content/1/x", relativize returns null and
        // so does this method.
        uri = baseUri.resolve(uri);
        if(relativize(baseUri, uri) == null) { // baseUriより下の階層ではない
            return null;
        }
        return uri;
    }

    /* ====================== static変数を操作するメソッド ================================ */

    /**
     * <p>OCFコンテナのマップにOCFコンテナを保存する。</p>
     * <p>パッケージ名+カウンターによるuniqueな文字列をbaseUriとし,mapのkeyとする。
     * 引数に指定したcontainerをmapのvalueとする。</p>
     * @param packageName パッケージ名
     * @param container
     * @return UriConverter
     */
    public static UriConverter registerReflowableEpubContainer(String packageName, AbstractReflowableEpubContainer container) {
        // The counter is read and incremented under the map lock, so concurrent registrations
        // never share an id within a process.
        synchronized(CONTAINER_MAP) {
            UriConverter converter = new UriConverter(packageName, sNextId++);
            CONTAINER_MAP.put(converter.mBaseUriString, container);
            return converter;
        }
    }


    /**
     * <p>指定したbaseUriに一致するOCFコンテナを削除する。</p>
     * @param packageName パッケージ名
     * @param converter 登録時に返されたUriConverter
     * @return baseUriに一致するOCFコンテナ
     */
    public static AbstractReflowableEpubContainer unregisterReflowableEpubContainer(String packageName, UriConverter converter) {
    	AbstractReflowableEpubContainer removed;
        synchronized(CONTAINER_MAP) {
        	// The map and the temp-file cache have separate locks; the cache is cleaned after the
        	// map lock is released.
        	removed = CONTAINER_MAP.remove(converter.mBaseUriString);
        }
        if (converter.mBaseUriString != null) {
            // Deletes every cached temp file whose URL lies under this converter's base.
            removeTempFiles(packageName, converter.mBaseUriString);
        }
        return removed;
    }

    /**
     * <p>baseUriに一致するOCFコンテナを取得する。</p>
     * @return baseUriに一致するOCFコンテナ
     */
    public static AbstractReflowableEpubContainer getReflowableEpubContainer(String baseUri) {
        synchronized(CONTAINER_MAP) {
        	return CONTAINER_MAP.get(baseUri);
        }
    }

    /**
     * <p>URLからファイルの拡張子を取得する</p>
     * <p>"."以降の文字を使う</p>
     * @param url 拡張子が含まれたURL文字列
     * @return 拡張子の文字列
     */
    public static String getFileExtensionFromUrl(String url) {
        String ext = "";
        // Null or empty input returns "".
        if ((url != null) && (url.length() > 0)) {
            // ？以降を排除する
            int query = url.lastIndexOf('?');
            // Uses > 0, so a '?' at index 0 is left in place; "a/b/clip.mp4?t=1" becomes
            // "a/b/clip.mp4".
            if (query > 0) {
                url = url.substring(0, query);
            }

            // スラッシュ以前を排除する
            int slash = url.lastIndexOf('/');
            if (slash >= 0) {
            	// Dropping everything up to the last slash keeps a dot in a directory name from
            	// being taken, so "a.b/clip.mp4" leaves "clip.mp4" and yields "mp4".
            	url = url.substring(slash + 1);
            }

            // ドットのインデックス取得
            if (url.length() > 0) {
                int dot = url.lastIndexOf('.');
                // A name with no dot yields "".
                if (dot >= 0) {
                    ext = url.substring(dot + 1);
                }
            }
        }
        return ext;
    }

    /**
     * 相対URIに変換する。
     *
     * <p>
     * baseUriからの相対URIを取得する
     * </p>
     *
     * @param baseUri 基準となるURI
     * @param uri 変換対象のURI。絶対URI又は相対URI
     * @return 相対URI。 null - baseUriより下の階層のURIではない場合
     */
    public static URI relativize(URI baseUri, URI uri) {
        if(uri == null) {
            return null;
        }
        // URI.relativize returns its argument unchanged when it is not under the base path or has
        // a different scheme or authority, which includes any relative input; that unchanged
        // result is the "outside" signal. The base itself relativizes to an empty URI, which is
        // not null.
        URI relativeUri = baseUri.relativize(uri);
        if(relativeUri.equals(uri)) {
            return null;
        } else {
            return relativeUri;
        }
    }

    /* ====================== 本クラス内のユーティリティメソッド =========================== */

    /*
     * <p>ファイルのURIから、ID以降のファイル名を排除したbaseUri(末尾スラッシュ付き)を取り出す</p>
     */
    private static String convertToBaseUri(String packageName, String file) {
        // Searching starts after the fixed prefix, so the first slash found closes the id:
        // ".../content/3/OEBPS/v.mp4" gives ".../content/3/". A key with no such slash gives null.
        int idx = file.indexOf('/', createBaseUriPrefix(packageName).length());
        if (idx < 0) {
        	return null;
        }
        return file.substring(0, idx + 1);
    }

    private static String createBaseUriPrefix(final String packageName) {
    	return UriConverter.BASEURI_PREFIX_PREFIX + packageName + BASEURL_PREFIX_IDENTIFIER + PATH_PREFIX;
    }

    /**
     * <p>baseUriに紐付くテンポラリファイルを全て削除する</p>
     * @param baseUri
     */
    private static void removeTempFiles(String packageName, String baseUri) {
        synchronized (LOCAL_TEMP_FILE_CACHE) {
        	Iterator<Map.Entry<String, File>> it = LOCAL_TEMP_FILE_CACHE.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, File> entry = it.next();
        		// A null from convertToBaseUri never equals baseUri, so such keys are kept.
        		if (baseUri.equals(convertToBaseUri(packageName, entry.getKey()))) {
        			it.remove();
        			File file = entry.getValue();
        			file.delete();
        		}
        	}
        }
    }

    /*
     * <p>mediaファイル書き込み場所として設定された、ディレクトリをクリアする。</p>
     */
    private void clearDirectory() {
        File dir = getMediaTemporaryDirectory();
        if(dir.exists()){
        	MarsLog.debug();
            // Only direct children are deleted. Because LOCAL_TEMP_FILE_CACHE starts empty in a
            // new process, files left by an earlier process would otherwise never be removed.
            for (File child : dir.listFiles()) {
            	MarsLog.debug();
                child.delete();
            }
            dir.delete();
        }
        // Recreated so File.createTempFile always has an existing directory to write into.
        dir.mkdir();
    }

    private File getMediaTemporaryDirectory() {
        return new File(getContext().getApplicationInfo().dataDir, MEDIA_TEMPORARY_DIRECTORY);
    }

    private long getUsableSpace(final StatFs statFs) {
        // Both factors are widened to long before multiplying; 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000, beyond the int range.
        return (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
    }

    /**
     * キャッシュファイルを削除して必要な空き容量を確保する
     * @param needFileLength 必要とする空きファイルサイズ
     * @return 作成可能サイズ分の空き容量があるかどうか
     */
    private boolean reduceCacheFile(final long needFileLength) {
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            StatFs statFs = new StatFs(getMediaTemporaryDirectory().getAbsolutePath());
            Iterator<Map.Entry<String, File>> it = LOCAL_TEMP_FILE_CACHE.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, File> entry = it.next();
                // Checked before every deletion, so deletion stops once free space reaches the
                // need plus 10MB; needing 50MB with 55MB free requires 60MB, so at least one file
                // goes.
                if (getUsableSpace(statFs) >= needFileLength + MINIMUM_DISK_SPACE) {
                	MarsLog.debug();
                    return true;
                }
                MarsLog.debug();
                File file = entry.getValue();
                // Files are removed in HashMap iteration order, not by age or size.
                file.delete();
                it.remove();
                // Refreshes the disk figures so the next check sees the space just freed.
                statFs.restat(getMediaTemporaryDirectory().getAbsolutePath());
            }

            MarsLog.debug();
            // Reached when the cache runs empty; reports whether deleting every file was enough.
            return getUsableSpace(statFs) >= needFileLength + MINIMUM_DISK_SPACE;
        }
    }
    /**
     * <p>uriに対応するLocalTempFileを取得する</p>
     * @param uri key
     */
    private File getFileFromCache(final String uri) {
        // Callers must hold the LOCAL_TEMP_FILE_CACHE lock;
        // createAssetFileDescriptorUsingLocalFile, the only caller here, does.
        return LOCAL_TEMP_FILE_CACHE.get(uri);
    }

    /**
     * <p>uriに対応するLocalTempFileを設定する</p>
     * @param uri key
     * @param file テンポラリファイルとしてアクセスするためのFileオブジェクト
     */
    private void setFileToCache(final String uri, final File file) {
    	// Key is the full request URL, which removeTempFiles later maps back to its base URI.
    	LOCAL_TEMP_FILE_CACHE.put(uri, file);
    }

    /**
     * <p>Streaming Mediaのようにアクセスするため、シーク可能なテンポラリファイルを作成</p>
     * <p>本ファイルは専用フォルダ配下へ作成します。</p>
     * <p>unregisterReflowableEpubContainerが呼び出されるか、
     * 空き容量がMINIMUM_DISK_SPACEを下回る場合に削除します。</p>
     * @param inputStream テンポラリファイルへ書き込むストリーム
     * @return ContentResolover内へマッピングしたファイル
     * @throws IOException テンポラリファイルの作成に失敗
     */
    private File createLocalTempFile(final InputStream inputStream, final long contentSize) throws IOException
	{
		//変数定義
	    final int maxBufferSize = 10 * 1024; // 10KB
	    int bytesread = 0;
	    // Buffer is the smaller of contentSize and 10KB, so the int cast is within range; a size
	    // of 0 gives an empty buffer, read returns 0 at once and the file stays empty.
	    byte[] buf = new byte[contentSize < maxBufferSize ? (int)contentSize : maxBufferSize];
	    FileOutputStream outputStream = null;
	    File outFile = null;

	    MarsLog.debug();
		try {
            // The prefix must be at least three characters; a null suffix makes the name end in
            // ".tmp", unique within the directory.
            outFile = File.createTempFile(MEDIA_TEMPORARY_FILE_PREFIX, null, getMediaTemporaryDirectory());

		    // ディスクへ書き込み
		    outputStream = new FileOutputStream(outFile);
		    // Stops on 0 as well as -1, so a stream that returns 0 ends the copy early.
		    while ( (bytesread = inputStream.read(buf)) > 0 ) {
		        outputStream.write(buf, 0, bytesread);
		    }
		    // This method takes ownership of inputStream and closes it on success and on failure.
		    inputStream.close();
		    outputStream.close();

		    return outFile;

		} catch (IOException e) {

		    if (outputStream != null) {
		        try { outputStream.close(); } catch (IOException ignored) { }
		    }
		    try { inputStream.close(); } catch (IOException ignored) { }
		    if (outFile != null) {
		        // エラーが発生したらテンポラリファイルは削除
		    	outFile.delete();
		    }
		    // The partial file has been deleted, so nothing is cached for a failed copy;
		    // openAssetFile wraps this exception.
		    throw e;

		} 
	}

    /**
     * <p>{@link AssetFileDescriptor}を作成。</p>
     * <p>Streaming Mediaのようにアクセスするためファイルに対して、AssetFileDescriptorを割り当てる</p>
     * <p>シークが必要なため、ストリームを一度テンポラリファイルに書き込み、そのファイルを使う。</p>
     * @param inputStream テンポラリファイルへ書き込むストリーム
     * @return ContentResolover内へマッピングしたAssetFileDescriptor
     * @throws IOException テンポラリファイルの作成に失敗
     */
	private AssetFileDescriptor createAssetFileDescriptorUsingLocalFile(final InputStream inputStream, final long contentSize, final String cacheKey) throws IOException
	{
        ParcelFileDescriptor parcelFileDescriptor = null;

        // Lookup, creation and opening run under one lock, so concurrent requests for the same URL
        // create only one file.
        synchronized (LOCAL_TEMP_FILE_CACHE) {
            // すでにキーに対応するファイルが設定されていればそれを使う
            File file = getFileFromCache(cacheKey);

            if (file == null) {
                // 必要とするディスクサイズを確保する
                reduceCacheFile(contentSize);
                // 再生成
                file = createLocalTempFile(inputStream, contentSize);
                setFileToCache(cacheKey, file);
            } else {
                // On a cache hit the stream is not read, but it is closed here because the caller
                // has handed it over.
                try { inputStream.close(); } catch (IOException ignored) { }
            }

            // Each request gets its own read-only descriptor; only the file itself is shared
            // through the cache.
            parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // AssetFileDescriptorを生成します。オフセットは0固定指定
        return new AssetFileDescriptor(parcelFileDescriptor, 0, contentSize);
	}

	/**
	 * InputStreamからContentResolver内へマッピングする前に
	 * シークの必要ないコンテンツを提供するためのMemoryFileにする。
	 *
	 * @param inputStream コンテンツが取得できるInputStream
	 * @throws IOException 読み込み／書き込み失敗
	 */
	private AssetFileDescriptor createAssetFileDescriptorUsingMemoryFile(final InputStream inputStream, final long contentSize)
	        throws IOException
	{
	    int bytesread = 0;
	    int bytesbuffered = 0;
		// Same sizing rule as createLocalTempFile: at most 10KB, and an empty buffer for size 0.
		byte[] buf = new byte[contentSize < 10 * 1024 ? (int)contentSize : 10 * 1024];

        // メモリへ書き込み
        MemoryFile file = new MemoryFile(null, (int)contentSize);
        try {
            while ( (bytesread = inputStream.read(buf)) > 0 ) {
                // Arguments are source buffer, source offset, destination offset and count, so
                // each chunk lands right after the previous one at bytesbuffered.
                file.writeBytes(buf, 0, bytesbuffered, bytesread);
                bytesbuffered += bytesread;
            }
            inputStream.close();
        } catch (IOException e) {
            file.close();
            try { inputStream.close(); } catch (IOException ignored) { }
            throw e;
        }

		FileDescriptor fd = null;
        // MemoryFile's descriptor is reached by reflection as a plain FileDescriptor; passing it
        // through a Parcel yields the ParcelFileDescriptor that AssetFileDescriptor needs.
        Parcel parcel = Parcel.obtain();
        try {
    		if (GET_FILE_DESCRIPTOR != null) {
    			fd = (FileDescriptor) GET_FILE_DESCRIPTOR.invoke(file);
    		} else {
    			MarsLog.error("GET_FILE_DESCRIPTOR = null");
    		}
            parcel.writeFileDescriptor(fd);

        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        file.close();

        parcel.setDataPosition(0);
        ParcelFileDescriptor pfd = parcel.readFileDescriptor();
        parcel.recycle();
        return new AssetFileDescriptor(pfd, 0, contentSize);
	}

    private static AssetFileDescriptor createAssetFileDescriptorUsingPipe(
            final InputStream inputStream, final long contentSize) throws IOException {
        // Element 0 is the read end returned to the client and element 1 the write end fed by the
        // writer thread.
        ParcelFileDescriptor[] pipe = createPipe();
        // Returns as soon as the writer thread starts, so the client reads while data is still
        // being written; a pipe cannot seek, which is why media files avoid this path.
        sendInputStreamToParcelFileDescriptor(contentSize, inputStream, pipe[1]);
        return new AssetFileDescriptor(pipe[0], 0, contentSize);
    }

    private static ParcelFileDescriptor[] createPipe() {
        ParcelFileDescriptor[] pipe;
        try {
            // createPipe is static, so no receiver is passed.
            pipe = (ParcelFileDescriptor[])CREATE_PIPE_METHOD.invoke(null);
        } catch (IllegalAccessException e) {
            MarsLog.error(e);
            throw new IllegalAccessError(CREATE_PIPE_METHOD.toString());
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown as they are; a checked cause is wrapped in
            // UndeclaredThrowableException because this method declares none.
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else {
                throw new UndeclaredThrowableException(cause, CREATE_PIPE_METHOD.toString());
            }
        }
        return pipe;
    }

    /**
     * 指定されたInputStreamからの読み込み結果をParcelFileDescriptorに送信するスレッドを起動する。
     * inputStreamの読み取り、および送信が完了するとそれぞれstreamの終端に到達しているか、例外を捕捉しているが、
     * メソッド呼び出し元はこれらの動作を意識する必要はない。
     * @param size 共有する内容のサイズ(byte数)
     * @param inputStream 送信する元となるストリーム
     * @param fd streamが送信されるストリーム
     * @throws IOException 引数のfdをAutoCloseOutputStreamに対応付けする際に例外が発生した場合
     */
    private static void sendInputStreamToParcelFileDescriptor(
            final long size,
            final InputStream inputStream,
            final ParcelFileDescriptor fd) throws IOException {

        // With nothing to send, closing the write end right away lets the reader see end-of-stream
        // without starting a thread.
        if (size == 0) {
            // サイズ0の場合は書き込まずに、呼び出し元に制御を返す前にfdを閉じておく
            fd.close();
            return;
        }

        // AutoCloseOutputStream closes the write-end descriptor when the stream is closed, and
        // that is what signals end-of-stream to the reader.
        final OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(fd);

        // inputStreamからの読み取りと書き込みは別スレッドで処理する。
        new Thread("OcfContentProvider pipe writer") {
            @Override
            public void run() {
                int bufferSize = 10 * 1024; // 10KB
                // Never allocates more than the content size; size is positive here, so the buffer
                // is never empty.
                if (bufferSize > size) {
                    bufferSize = (int)size; // 共有したい全データが入るサイズのbufferだけ確保する
                }
                byte[] buf = new byte[bufferSize];
                try {
                    for (; ;) {
                        int bytesRead = inputStream.read(buf);
                        if (bytesRead < 0) {
                            // このストリームの終端に到達した
                            return;
                        }
                        output.write(buf, 0, bytesRead);
                    }
                } catch (IOException e) {
                    // 読み取り側がパイプを閉じた場合("Broken pipe")は出力しない
                    if (!"Broken pipe".equals(e.getMessage())){
                        MarsLog.error(e);
                    }

                } finally {
                    // Both streams are closed whether copying ended normally or not, so the client
                    // never waits on a write end that stays open.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // 既にこのストリームがcloseされている場合の例外は無視
                    }
                    try {
                        output.close();
                    } catch (IOException e) {
                        // 既にこのストリームがcloseされている場合の例外は無視
                    }
                }
            }

        }.start();
    }

    /* ======================== 以下、基底クラスのメソッドのオーバーライド ========================= */

	@Override
	public boolean onCreate() {
		// Application#onCreateよりも先に呼ばれる
        clearDirectory();
        return false;
	}

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The string form still has the scheme and authority, so its indices differ from those in
        // uri.getPath().
        String url = uri.toString();
        String baseUrl;
        int separatorIndex;

        String baseUriPrefix = createBaseUriPrefix(getContext().getPackageName());
        if(url.startsWith(baseUriPrefix)) {
            separatorIndex = url.indexOf('/', baseUriPrefix.length());
            if(separatorIndex < 0) { //ファイル名が付いてなかったらエラーとする(PATH_PREFIX以降にファイル名のセパレータスラッシュがない場合)
                throw new FileNotFoundException(url);
            }
            // Includes the closing slash, so it has the same form as the mBaseUriString key made
            // at registration.
            baseUrl = url.substring(0, separatorIndex + 1);
        } else {
            throw new FileNotFoundException(url);
        }

        AbstractReflowableEpubContainer container = getReflowableEpubContainer(baseUrl);
        // Null when the base was never registered or has already been unregistered.
        if (container == null) {
            throw new FileNotFoundException("container closed");
        }

        // Subtracting the scheme-plus-authority length turns the URL index into a path index: with
        // the example above 41 - 9 = 32, and 42 - 32 = 10 is the slash in
        // "/content/3/OEBPS/a.html", so starting at 11 gives "OEBPS/a.html".
        String relativePath = uri.getPath().substring(separatorIndex - (baseUriPrefix.length() - 9/* "/content/".length() */) + 1); // uri内のファイル名のINDEX取得

        try {
            long contentSize = container.getContentSize(relativePath);
            if (contentSize < 0) {
                throw new FileNotFoundException("getContentSize returned negative");
            }
            InputStream inputStream = container.openContent(relativePath);
            if (inputStream == null) {
                throw new FileNotFoundException("openContent returned null");
            }

            // Taken from the full URL, so a query string is dropped before the extension is read.
            String extension = getFileExtensionFromUrl(url);

            if (MEDIA_EXTENSIONS.contains(extension) == true) {
                // 動画用のAssetFileDescriptor
                return createAssetFileDescriptorUsingLocalFile(inputStream, contentSize, url);
            } else {
                if (CREATE_PIPE_METHOD == null) {
                    return createAssetFileDescriptorUsingMemoryFile(inputStream, contentSize);
                }
                return createAssetFileDescriptorUsingPipe(inputStream, contentSize);
            }
        } catch(IOException e) {
            // openAssetFile may only throw FileNotFoundException, so any IOException is rewrapped
            // with the original kept as the cause.
            FileNotFoundException fnfe = new FileNotFoundException(uri.toString());
            fnfe.initCause(e);
            throw fnfe;
        }
    }

    /**
     * Only file opening is served; query, getType, update, insert and delete do nothing and return
     * null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

	@Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
	public Uri insert(Uri uri, ContentValues values) {
	    return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
