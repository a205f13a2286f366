package com.talbeza.android.sh_naruto.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.AuthorsConnectTools;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.common.WorksInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Job 5, server clients: the store's lists of works (episodes, volumes), authors, serials, tag groups
 * and the daily-delivery series are fetched from the stand-in server and parsed, with the arguments the
 * store screens pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ServerClientsJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static <T> T await(AtomicReference<T> ref) {
        JobTestSupport.await(() -> ref.get() != null);
        return ref.get();
    }

    @Test
    public void storeListsAreFetchedAndParsed() {
        RuntimeEnvironment.getApplication();
        final AtomicReference<Object> episodes = new AtomicReference<Object>();
        WorksInfoConnect.getInstance().requestGetWorksEpisodeList(false, "w0001", 1, 50, false,
                new WorksInfoConnect.GetWorksEpisodeListListener() {
                    @Override
                    public void onEpisodeListFailed() {
                        episodes.set("failed");
                    }

                    @Override
                    public void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodeList) {
                        episodes.set(episodeList);
                    }
                });
        List<?> episodeList = (List<?>) await(episodes);
        assertEquals(3, episodeList.size());
        assertEquals("HL-E001", ((WorksInfo.EpisodeData) episodeList.get(0)).contentId);

        final AtomicReference<Object> volumes = new AtomicReference<Object>();
        WorksInfoConnect.getInstance().requestGetWorksVolumeList(false, "w0001", 1, 50,
                new WorksInfoConnect.GetWorksVolumeListListener() {
                    @Override
                    public void onVolumeListLoaded(List<WorksInfo.VolumeData> workVolumeList) {
                        volumes.set(workVolumeList);
                    }

                    @Override
                    public void onVolumeListFailed() {
                        volumes.set("failed");
                    }
                });
        List<?> volumeList = (List<?>) await(volumes);
        assertEquals(2, volumeList.size());
        assertNotNull(((WorksInfo.VolumeData) volumeList.get(0)).contentId);

        final AtomicReference<Object> authors = new AtomicReference<Object>();
        AuthorsConnect.getInstance().getAuthorsList2("YOUR_APP_ID", "2.1.6", new LinkedHashMap<String, String>(), 1, 50,
                null, new AuthorsConnect.GetAuthorsListener() {
                    @Override
                    public void onFailure(int i) {
                        authors.set(i);
                    }

                    @Override
                    public void onSuccess(List<AuthorsConnectTools.AuthorsGetItemInfo> list, int i) {
                        authors.set(list);
                    }
                });
        List<?> authorList = (List<?>) await(authors);
        assertFalse(authorList.isEmpty());
        assertNotNull(((AuthorsConnectTools.AuthorsGetItemInfo) authorList.get(0)).name);

        final AtomicReference<Object> serials = new AtomicReference<Object>();
        SerialsConnect.getInstance().getSerialsListPage("SHXM04A", new LinkedHashMap<String, String>(), 1,
                new SerialsConnect.GetSerialsListener() {
                    @Override
                    public void onSuccess(List<SerialsConnectTools.SerialsGetItemInfo> list, int totalEntries) {
                        serials.set(list);
                    }

                    @Override
                    public void onError(int errorCode) {
                        serials.set(errorCode);
                    }
                });
        List<?> serialList = (List<?>) await(serials);
        assertFalse(serialList.isEmpty());
        assertNotNull(((SerialsConnectTools.SerialsGetItemInfo) serialList.get(0)).serialName);

        final AtomicReference<Object> tags = new AtomicReference<Object>();
        new Thread(new TagGroupListRequest(new TagGroupListConnect(), "YOUR_APP_ID", "2.1.6", "content_type", "name asc",
                new TagGroupListConnect.GetTagGroupListener() {
                    @Override
                    public void onSuccess(List<TagGroupListConnect.TagGetItemInfo> list) {
                        tags.set(list);
                    }

                    @Override
                    public void onError(int errorCode) {
                        tags.set(errorCode);
                    }
                })).start();
        List<?> tagList = (List<?>) await(tags);
        assertFalse(tagList.isEmpty());
        assertTrue(((TagGroupListConnect.TagGetItemInfo) tagList.get(0)).contentCount > 0);

        final AtomicReference<Object> daily = new AtomicReference<Object>();
        DailyEpisodeConnect.getInstance().requestGetDailyEpisodeSeries2(new DailyEpisodeConnect.GetDailyEpisodeSeriesListener() {
            @Override
            public void onError() {
                daily.set("failed");
            }

            @Override
            public void onSuccess(int responseCode, List<DailyEpisodeSeriesInfo> infoList) {
                daily.set(infoList);
            }
        });
        List<?> dailyList = (List<?>) await(daily);
        assertFalse(dailyList.isEmpty());
        assertNotNull(((DailyEpisodeSeriesInfo) dailyList.get(0)).workIdToken);
    }
}
