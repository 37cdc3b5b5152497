/*
 * Exercises the learning screens under Robolectric against the StandInServer in AppTestSupport:
 * the book list, per-book progress paged by time, a day's detail and word mastery. Every test logs
 * in first, and most open the progress screen for book 1 through progressOfBook1, which waits for
 * the first rows. Paging is checked through the beginTime and endTime of successive getstudybybook
 * calls, in seconds, where one day is 86400. One test starts its own server from an edited copy of
 * the data file and points the watch.server property at it. It restores that property in finally.
 */
package com.obdalor.cn.UI.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.LoadMoreRecyclerView;
import com.obdalor.cn.UI.Home.LearnActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Books, progress by book, a day's detail, word mastery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class StudyJobsTest {
    /**
     * Login runs before every test so each screen's requests carry a session and the watch w1001.
     */
    @Before
    public void logIn() {
        AppTestSupport.login();
    }

    /** Lays a list out so its rows exist, and taps row i. */
    static void tapRow(RecyclerView list, int i) {
        // Without this measure and layout pass the list has no children yet, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(i).performClick();
    }

    @Test
    public void theLearnTileListsTheBooksAndABookOpensItsProgress() {
        // the home tile's intent
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LearnActivity.class);
        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class, open).setup().get();
        RecyclerView list = learn.findViewById(R.id.recyclerView);
        // The book list fills asynchronously; two books are expected, and tapping the second must
        // pass book id 2 in INTENT_KEY_STUDY_BOOK.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(AppTestSupport.server.lastCall("/Speech/getbook"));
        tapRow(list, 1);
        Intent progress = shadowOf(learn).getNextStartedActivity();
        assertEquals(StudyProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals(2, progress.getIntExtra("INTENT_KEY_STUDY_BOOK", 0));
    }

    /**
     * Builds the progress screen for book 1 and waits until at least one row is shown, so callers
     * can read and tap rows at once.
     */
    private StudyProgressActivity progressOfBook1() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StudyProgressActivity.class)
                .putExtra("INTENT_KEY_STUDY_BOOK", 1);
        StudyProgressActivity progress = Robolectric.buildActivity(StudyProgressActivity.class, open).setup().get();
        RecyclerView list = progress.findViewById(R.id.recycler_study_progress);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return progress;
    }

    /**
     * On a 360 by 640 dp portrait screen the seven rows fit and the list cannot scroll down, so no
     * scroll can trigger paging. The screen must still ask for older days by itself, ending one
     * day before the first page's beginTime.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void aWeekThatFitsOnTheScreenStillAsksForTheOlderDays() {
        StudyProgressActivity progress = progressOfBook1();
        LoadMoreRecyclerView list = progress.findViewById(R.id.recycler_study_progress);
        StandInServer.Call first = AppTestSupport.server.lastCall("/Speech/getstudybybook");
        // Two seconds of looper time give the screen its chance to start the next page without any
        // scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(list.canScrollVertically(1));
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/Speech/getstudybybook") != first);
        long begin = Long.parseLong(first.params.get("beginTime"));
        assertEquals(begin - 86400, Long.parseLong(AppTestSupport.server.lastCall("/Speech/getstudybybook").params.get("endTime")));
    }

    @Test
    public void aBooksProgressListsAWeekThenPagesBackUntilTheServerHasNoMore() {
        StudyProgressActivity progress = progressOfBook1();
        LoadMoreRecyclerView list = progress.findViewById(R.id.recycler_study_progress);
        StandInServer.Call first = AppTestSupport.server.lastCall("/Speech/getstudybybook");
        assertEquals("w1001", first.params.get("watchid"));
        assertEquals("1", first.params.get("book"));
        long begin = Long.parseLong(first.params.get("beginTime"));
        // The first page spans seven days: endTime minus beginTime is 6 × 86400 = 518400 s, and
        // the list shows 7 rows.
        assertEquals(6 * 86400, Long.parseLong(first.params.get("endTime")) - begin);
        assertEquals(7, list.getAdapter().getItemCount());
        // Scrolling far past the end reaches the bottom and triggers loading more. The wait also
        // needs isLoadingMore false, so the reply has been handled before rows are counted.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.waitFor(() -> AppTestSupport.server.lastCall("/Speech/getstudybybook") != first && !list.isLoadingMore());
        StandInServer.Call older = AppTestSupport.server.lastCall("/Speech/getstudybybook");
        // With begin = B, the older page asks from B − 259200 to B − 86400: it ends one day before
        // the first page and reaches two days further back.
        assertEquals(begin - 86400, Long.parseLong(older.params.get("endTime")));
        assertEquals(begin - 86400 - 2 * 86400, Long.parseLong(older.params.get("beginTime")));
        // result 2: nothing older, no rows added and no further page asked
        assertEquals(7, list.getAdapter().getItemCount());
        // Scrolling up and down again would start another page if one were allowed. The same Call
        // object after 2 s shows none was sent once the server returned nothing older.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(older, AppTestSupport.server.lastCall("/Speech/getstudybybook"));
    }

    @Test
    public void aSessionAtNoonOnTheFirstPagesOldestDayShowsItsCompletion() throws Exception {
        // Reads the shared data file and copies the first progress session with studytime moved to
        // noon six days back and complete set to 30%. The result is written to a temp file, which
        // a new server on port 0 serves.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs", "standin", "watch-data.json")), StandardCharsets.UTF_8));
        // Noon keeps the session well inside the oldest day of the first week, whatever time of
        // day the test runs.
        long noonSixDaysBack = LocalDate.now().minusDays(6).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        JSONArray sessions = data.getJSONArray("watches").getJSONObject(0).getJSONObject("study").getJSONArray("progress");
        sessions.add(new JSONObject(sessions.getJSONObject(0)).fluentPut("studytime", noonSixDaysBack).fluentPut("complete", "30%"));
        Path file = Files.createTempFile("watch-data", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(0, file);
        // Set before login so the session and progress requests use the edited data. Finally puts
        // back the shared server's URL and stops this server even when an assertion fails.
        System.setProperty("watch.server", server.url());
        try {
            AppTestSupport.login();
            RecyclerView list = progressOfBook1().findViewById(R.id.recycler_study_progress);
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            // Row 6 is the oldest of the seven days, where the added session's completion appears
            // after the complete_text prefix.
            assertEquals(list.getContext().getString(R.string.complete_text) + "30%",
                    ((TextView) list.getChildAt(6).findViewById(R.id.tv_study_complete)).getText().toString());
        } finally {
            System.setProperty("watch.server", AppTestSupport.server.url());
            server.stop();
        }
    }

    @Test
    public void aDayWithAnswersOpensItsDetailAndAnEmptyDayOpensNothing() {
        StudyProgressActivity progress = progressOfBook1();
        RecyclerView list = progress.findViewById(R.id.recycler_study_progress);
        // tapRow also lays the list out, so the getChildAt calls below find rows. Rows without a
        // visible detail button must start nothing when clicked, and the first row with one opens
        // the detail.
        tapRow(list, 0);
        int day = 0;
        while (list.getChildAt(day).findViewById(R.id.btn_study_detail).getVisibility() != View.VISIBLE) {
            list.getChildAt(day).performClick();
            assertNull(shadowOf(progress).getNextStartedActivity());
            day++;
        }
        list.getChildAt(day).performClick();
        Intent open = shadowOf(progress).getNextStartedActivity();
        StudyProgressDetailActivity detail = Robolectric.buildActivity(StudyProgressDetailActivity.class, open).setup().get();
        String words = ((TextView) detail.findViewById(R.id.tv_word_cnt)).getText().toString();
        // The day opened may be either of two days in the data, whose word counts are 33 and 24.
        // The actual text is the failure message.
        assertTrue(words, words.equals(detail.getString(R.string.word_cnt, "33")) || words.equals(detail.getString(R.string.word_cnt, "24")));
    }

    @Test
    public void theStatisticsButtonShowsTheBooksWordMastery() {
        StudyProgressActivity progress = progressOfBook1();
        // Building the mastery screen from the started intent carries over whatever extras the
        // progress screen put in it.
        progress.findViewById(R.id.btn_word_study_statistics).performClick();
        Intent open = shadowOf(progress).getNextStartedActivity();
        WordGraspingStateActivity state = Robolectric.buildActivity(WordGraspingStateActivity.class, open).setup().get();
        TextView recited = state.findViewById(R.id.tv_recite_detail);
        AppTestSupport.waitFor(() -> recited.getText().length() > 0);
        assertEquals("w1001", AppTestSupport.server.lastCall("/Speech/getgraspingstate").params.get("watchid"));
        // The recited words arrive joined by commas, and the total of 60 is shown through the
        // word_cnt format.
        assertEquals("apple,banana,cat", recited.getText().toString());
        assertEquals(state.getString(R.string.word_cnt, "60"), ((TextView) state.findViewById(R.id.tv_word_cnt)).getText().toString());
    }
}
