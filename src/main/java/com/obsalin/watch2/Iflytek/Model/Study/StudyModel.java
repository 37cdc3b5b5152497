/*
 * Loads study data for the current watch: the book list, per-book study progress over a time
 * range, and word grasping states. Each load method fills the caller's LongTimeoutRequest,
 * attaches a completion callback and enqueues it. The book and grasping loads cache a non-empty
 * parsed list and emit 0 on a public PublishSubject. Progress is not cached; it is only placed in
 * request.extras under "list". getGraspingState reads from the grasping cache.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyModel extends ResponseParser {
    private List<BookInfo> books;
    private List<WordGraspingStateInfo> graspingStates;
    /**
     * Both subjects emit only 0 as a signal, so subscribers read the getters for data.
     */
    public rx.subjects.PublishSubject<Integer> bookSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> graspingSubject = rx.subjects.PublishSubject.create();


    public void setBooks(List<BookInfo> books) {
        this.books = books;
        bookSubject.onNext(0);
    }

    public List<BookInfo> getBooks() {
        return books;
    }

    public void setGraspingStates(List<WordGraspingStateInfo> graspingStates) {
        this.graspingStates = graspingStates;
        graspingSubject.onNext(0);
    }

    public List<WordGraspingStateInfo> getGraspingStates() {
        return graspingStates;
    }

    /**
     * Scans the cache in order and returns a copy of the first state whose book matches, so
     * callers cannot alter the cache. It returns null when the cache is unset or nothing matches.
     */
    public WordGraspingStateInfo getGraspingState(int book)
    {
        if (getGraspingStates() == null) return  null;

        for(WordGraspingStateInfo graspingState:getGraspingStates()) {
            if(book == graspingState.getBook()) {
                return new WordGraspingStateInfo(graspingState);
            }
        }
        return null;
    }

    public void loadBooks(final LongTimeoutRequest request) {
        request.url = "https://study.example/Speech/getbook";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // This callback checks isFinished instead of calling applyResult. A response that
                // fails to parse sets statusCode to 13 and returns, leaving the cached books
                // unchanged.
                if (request.isFinished()) {
                    JSONArray books;
                    try {
                        JSONObject jsonBooks = JSON.parseObject(request.response);
                        books = jsonBooks.getJSONArray("books");
                    } catch (Exception e) {
                        request.statusCode = 13;
                        return;
                    }
                    List<BookInfo> bookList = new ArrayList<>();
                    // A missing or empty array skips setBooks, so the previous list stays and no
                    // event is emitted.
                    if (books != null && !books.isEmpty()) {
                        for (int i = 0; i < books.size(); i++) {
                            bookList.add(new BookInfo(books.getJSONObject(i)));
                        }
                        setBooks(bookList);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loadStudyProgress(final LongTimeoutRequest request, int book, long beginTime, long endTime, boolean isOnline) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // The book number and both times are sent as decimal strings, and the watch id is read
        // when the request is built.
        params.put("book", String.valueOf(book));
        params.put("beginTime", String.valueOf(beginTime));
        params.put("endTime", String.valueOf(endTime));
        request.url = "https://study.example/Speech/getstudybybook";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // The list is parsed only for statusCode 0 or 2. Any other code leaves extras
                // untouched.
                if (request.statusCode == 0 || request.statusCode == 2) {
                    JSONObject jsonResponse = JSON.parseObject(request.response);
                    List<StudyProgressInfo> studyProgressList = new ArrayList<>();
                    JSONArray progressArray = jsonResponse.getJSONArray("list");
                    if (progressArray != null && !progressArray.isEmpty()) {
                        for (int i = 0; i < progressArray.size(); i++) {
                            // Inserting at index 0 reverses the server's order, so [a, b, c] is
                            // stored as [c, b, a].
                            studyProgressList.add(0, new StudyProgressInfo(progressArray.getJSONObject(i)));
                        }
                    }
                    // A fresh map replaces any extras the caller set before.
                    request.extras = new HashMap<>();
                    request.extras.put("list", studyProgressList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loadGraspingStates(final LongTimeoutRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.url = "https://study.example/Speech/getgraspingstate";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                JSONArray list;
                // Same flow as loadBooks: on a parse failure the statusCode becomes 13 and the
                // cache keeps its old value.
                if (request.isFinished()) {
                    try {
                        JSONObject jsonResponse = JSON.parseObject(request.response);
                        list = jsonResponse.getJSONArray("list");
                    } catch (Exception e) {
                        request.statusCode = 13;
                        return;
                    }
                    List<WordGraspingStateInfo> graspingStateList = new ArrayList<>();
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            graspingStateList.add(new WordGraspingStateInfo(list.getJSONObject(i)));
                        }
                        // Only a non-empty list replaces the cache and fires graspingSubject.
                        setGraspingStates(graspingStateList);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
