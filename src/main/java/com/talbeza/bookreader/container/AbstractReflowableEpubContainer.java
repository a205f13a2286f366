/*
 * Reads META-INF/container.xml once, through the subclass's openContent, into a list of RootFile
 * entries, one per OEBPS package rootfile. Each RootFile creates its EpubPublicationImpl on first
 * request and caches it. Publications are looked up by xml:id, by the preview id, or by taking the
 * first rootfile. A subclass supplies openContent and getContentSize, and asFileProvider exposes
 * these to a FileProvider. The non-linear mode and the default page direction are only stored here
 * for other code to read.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.FileScrambleListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 引数で指定されたURIのファイルを読み込むStreamOpener、
 * 引数で指定されたURIのコンテンツのバイトサイズを返す、
 * SpineListから利用者が選択した意味のあるコンテンツのみを表示するためのNonLinearSpineItem設定を
 * 設定するインターフェースを実装したabstractなクラス。
 * あくまで骨組みだけ実装しているのみで、openContentやgetContentSizeの詳細な実装は持たない。
 */
public abstract class AbstractReflowableEpubContainer implements OcfAbstractContainer, StreamOpener {
    /**
     * Only rootfile elements in this namespace are collected; rootfile elements in any other
     * namespace are ignored.
     */
    public final static String CONTAINER_XMLNS = "urn:oasis:names:tc:opendocument:xmlns:container";
    /** rootfileのリスト */
    private List<RootFile> mRootFiles = null;
    /** どのRootFile情報を使用すればよいかを示すID。nullの場合は先頭のRootFileを使用する。 */
    private String mPreviewId;
    /**
     * EPUBの非リニアなコンテンツ設定
     */
    @NonNull
    private NonLinearSpineItemMode mNonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
    /**
     * pageProgressionDiection (または、page-progression-direction) 属性が無い場合の
     * デフォルトの方向情報。左開き(LEFT_TO_RIGHT) を初期値とする
     */
    @NonNull
    private PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    @Nullable
    @Override
    public EpubPublication getPublication(@NonNull String id) {
        // Despite the annotation, a null id is rejected explicitly with IllegalArgumentException.
        if (id == null) {
            throw new IllegalArgumentException();
        }
        // Each lookup builds the list first, because mRootFiles stays null until
        // createRootFileList runs.
        createRootFileList();
        for (RootFile rf : mRootFiles) {
            // The first rootfile with a matching id wins, and rootfiles without an id never match.
            // A load failure returns null without caching, so the next call retries.
            if (id.equals(rf.id)) {
                try {
                    return rf.getEpubPublication();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public EpubPublication[] getPublications() {
        createRootFileList();
        // Publications that fail to load are left out, so the array can be shorter than the number
        // of rootfiles.
        List<EpubPublication> epubPublicationList = new ArrayList<>(mRootFiles.size());
        for (RootFile rf : mRootFiles) {
            try {
                epubPublicationList.add(rf.getEpubPublication());
            } catch (IOException e) {
                // 無視
            }
        }
        return epubPublicationList.toArray(new EpubPublication[epubPublicationList.size()]);
    }

    @NonNull
    @Override
    public String[] getIdList() {
        createRootFileList();
        List<String> idList = new ArrayList<>();
        for (RootFile rf : mRootFiles) {
            // Rootfiles without an id are skipped, so positions in this array need not match the
            // indexes in mRootFiles.
            if (rf.id == null) {
                continue;
            }
            idList.add(rf.id);
        }
        return idList.toArray(new String[0]);
    }

    /**
     * @return mPreviewIdから見つけたRootFileまで数えたインデックス. 見つからない場合は-1.
     */
    @IntRange(from = -1)
    public int getRootFileIndex() {
        if (mPreviewId == null) {
            // IDが未指定のときは先頭を示す0を返す
            return 0;
        }
        createRootFileList();
        for (RootFile rf : mRootFiles) {
            // IDが一致するRootFileのインデックスを返す
            if (rf.id == null) {
                continue;
            }
            if (rf.id.equals(mPreviewId)) {
                // RootFile does not override equals and cannot be subclassed, so indexOf finds
                // this exact entry's position.
                return mRootFiles.indexOf(rf);
            }
        }
        return -1;
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        if (mPreviewId != null) {
            // With a preview id set, there is no fallback to the first rootfile: an unknown id
            // gives null.
            return getPublication(mPreviewId);
        } else {
            createRootFileList();
            if (mRootFiles.isEmpty()) {
                return null;
            } else {
                // mRootFilesの先頭のPublicationを返す
                try {
                    return mRootFiles.get(0).getEpubPublication();
                } catch (IOException e) {
                    return null;
                }
            }
        }
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        // No cache is reset, and RootFile objects keep any publication they have already loaded.
        mPreviewId = previewId;
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mPreviewId;
    }

    public abstract long getContentSize(@NonNull String location);

    @NonNull
    public FileProvider asFileProvider(@Nullable final FileScrambleListener listener) {
        return new FileProvider() {
            @Override
            public long getContentSize(@NonNull String location) {
                return AbstractReflowableEpubContainer.this.getContentSize(location);
            }

            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String location) throws IOException {
                try {
                    // A missing file gives null; any other IOException still propagates.
                    return AbstractReflowableEpubContainer.this.openContent(location);
                } catch (FileNotFoundException ignored) {
                    return null;
                }
            }

            @Override
            public boolean isScrambled(@NonNull String location) {
                // Without a listener, any path ending in .jpg or .jpeg in any case counts as
                // scrambled: "OEBPS/p1.JPEG" gives true and "a.png" gives false. With a listener,
                // its onFileRead answer is used.
                return listener == null ? location.toLowerCase().matches("^.*\\.jpe?g$") :
                       listener.onFileRead(location);
            }
        };
    }

    /**
     * EpubPublicationを作成する.<br>
     * RootFileから一度だけ呼ばれ、結果はRootFileにキャッシュされる。
     * @param rootFilePath rootFileのパス
     *
     * @return 読み込み可能な EpubPublication
     * @throws IOException 読み込みに失敗した場合
     *
     * @see AbstractReflowableEpubContainer#getPublication()
     */
    private EpubPublication createEpubPublication(String rootFilePath) throws IOException {
        return new EpubPublicationImpl(this, rootFilePath);
    }

    /**
     * SpineListに含まれるSpineItemのうち、linearがfalseのものを標準表示対象とするか否かを設定する
     */
    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode nonLinearSpineItemMode) {
        // Only stored here, so publications that were already created are not rebuilt.
        mNonLinearSpineItemMode = nonLinearSpineItemMode;
    }

    @NonNull
    @Override
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    /**
     * デフォルトの書籍の組版方向情報(OEBPSパッケージドキュメントのspineタグのpage-progression-direction属性値)を取得<br>
     */
    @NonNull
    public PageProgressionDirection getDefaultPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * デフォルトの書籍の組版方向情報(OEBPSパッケージドキュメントのspineタグのpage-progression-direction属性値)を設定<br>
     */
    public void setDefaultPageProgressionDirection(@NonNull PageProgressionDirection pageProgressionDirection) {
        mPageProgressionDirection = pageProgressionDirection;
    }

    /** RootFileのリストを構築する */
    private void createRootFileList() {
        // The list is built at most once. After a parse or read failure it stays empty rather than
        // null, so container.xml is never read again.
        if (mRootFiles != null) {
            return;
        }
        mRootFiles = new ArrayList<>();
        InputStream containerXmlIS = null;
        try {
            // container.xmlからrootfileの情報を読み込む
            containerXmlIS = openContent("META-INF/container.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(containerXmlIS, new DefaultHandler() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // 外部エンティティは読み込まない
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(
                        String namespaceURI, String localName, String qName, Attributes atts
                ) throws SAXException {
                    super.startElement(namespaceURI, localName, qName, atts);
                    if (namespaceURI.equals(CONTAINER_XMLNS) && localName.equals("rootfile")) {
                        String path = atts.getValue("full-path");
                        String mediaType = atts.getValue("media-type");
                        // Rootfiles missing full-path or media-type, or with any other media type,
                        // are skipped.
                        if (path != null && mediaType != null) {
                            if (mediaType.equals("application/oebps-package+xml")) {
                                // Reads xml:id from the XML namespace; a missing attribute gives
                                // null.
                                String id = atts.getValue(XMLConstants.XML_NS_URI, "id");
                                // id属性は任意のためnullの場合がある
                                mRootFiles.add(new RootFile(id, path));
                            }
                        }
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as unrecoverable and rethrown as an
            // Error.
            throw new Error(e);
        } catch (SAXException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            // Closed in finally so the stream is released whether parsing succeeds or fails.
            if (containerXmlIS != null) {
                try {
                    containerXmlIS.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    final class RootFile {
        @Nullable public final String    id;          // id属性が無い場合はnull
        @NonNull public final String     rootFilePath;
        private EpubPublication          mPublication;

        RootFile(@Nullable String id, @NonNull String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }

        @NonNull
        public EpubPublication getEpubPublication() throws IOException {
            // The publication is created on first use and kept. If creation throws, the field
            // stays null and the next call tries again.
            return mPublication != null ? mPublication : (mPublication = createEpubPublication(rootFilePath));
        }
    }

}
