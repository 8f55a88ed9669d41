/*
 * Bridges Cordova calls from the web layer to a per-book Lucene full-text index kept in
 * IndexFile/<bookId> under the app's external files directory. execute dispatches on the action
 * name. Each write action opens an NIOFSDirectory and an IndexWriter for one book, passes parsed
 * pages, highlights or page notes to IndexController, then commits and closes in finally, so
 * changes made before a failure are still committed. Writes queue on one shared thread while
 * searches run on Cordova's pool, and before touching a book each action checks its id with
 * indexDir.
 */
package com.cisco.dkit.plugins;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cisco.dkit.controller.BookController;
import com.cisco.dkit.controller.HighlightController;
import com.cisco.dkit.controller.IndexController;
import com.cisco.dkit.controller.PageController;
import com.cisco.dkit.controller.PageNoteController;
import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Highlight;
import com.cisco.dkit.domain.Page;
import com.cisco.dkit.domain.Pagenote;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.NIOFSDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova entry point for the search index. Each action hands its work to cordova's thread pool,
 * or to INDEX_WRITES when it changes an index, and reports through callbackContext. An error
 * answers the error callback; the success sent after it is then ignored, as Cordova takes one
 * result for a finished callback.
 */
public class Search extends CordovaPlugin {
  // Index changes run one at a time, in the order they were asked for: a second IndexWriter on a
  // book cannot get the write lock while another one holds it.
  private static final ExecutorService INDEX_WRITES = Executors.newSingleThreadExecutor();

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // The activity is used only for getExternalFilesDir, which locates the root that every book's
    // index directory sits under.
    AppCompatActivity mainActivity = this.cordova.getActivity();

    // Action names are matched exactly and case-sensitively against the strings sent from the web
    // layer.
    if (action.equals("indexBook")) {
      this.indexBook(args,callbackContext,mainActivity);
    } else if (action.equals("searchBook")) {
      this.searchBook(args, callbackContext, mainActivity);
    } else if(action.equals("deleteBook")) {
      this.deleteBook(args,callbackContext,mainActivity);
    } else if (action.equals("updateHighlightIndex")) {
      this.updateHighlightIndex(args, callbackContext, mainActivity);
    } else if (action.equals("deleteHighlight")){
      this.deleteHighlight(args, callbackContext, mainActivity);
    } else if(action.equals("bulkAddPageNoteBook")) {
      this.indexBulkPageNotes(args,callbackContext,mainActivity);
    } else if(action.equals("deleteNote")) {
      // The deleteNote action is served by updateNote, which takes a page and a highlight.
      this.updateNote(args, callbackContext, mainActivity);
    } else if(action.equals("deletePageNote")) {
      this.deletePageNote(args, callbackContext, mainActivity);
    } else if (action.equals("indexHighlight")) {
      this.indexHighlight(args, callbackContext, mainActivity);
    } else if (action.equals("indexPageNotes")) {
      this.indexPageNotes(args, callbackContext, mainActivity);
    }
    // For dispatched actions the outcome arrives later through callbackContext, not through this
    // return value.
    return true;
  }
  /**
   * args[0] is an array of page-note objects. Each is added to the index or, when its delete flag
   * is set, removed, all through one writer and a single commit.
   */
  private void indexBulkPageNotes(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity){

    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {

          JSONArray pageNoteArray = args.getJSONArray(0);

          // An empty array opens no index and answers success without touching any directory.
          if (pageNoteArray.length() > 0) {
            // Only the first entry's bookId picks the index directory, so every entry in the array
            // is written to that one book's index.
            String bookId = pageNoteArray.getJSONObject(0).getString("bookId");
            File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
            dir = new NIOFSDirectory(indexFile);

            // The analyzer and Lucene version come from DKitConstants, shared by every writer in
            // this class.
            IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
              iw = new IndexWriter(dir, iwc);
            performPageNoteOperation(iw,pageNoteArray,bookId);

          } else {
            callbackContext.success();
          }

        } catch (Exception e) {
      Log.d("DKIT", "Exception " + e.getMessage());
      callbackContext.error(e.getMessage());
        } finally {
      // Commit comes before close so the added and deleted documents reach the index on disk. This
      // also runs after an exception, so notes handled before it stay committed.
      try {
              if (null != iw) {
          iw.commit();
          iw.close();
              }
              // The directory is closed only after the writer, which still uses it while
              // committing and closing.
              if (null != dir) {
          dir.close();
              }
      } catch (Exception ex) {
              Log.d("DKIT", "Exception " + ex.getMessage());
              callbackContext.error(ex.getMessage());
      }
      callbackContext.success();
        }
      }
    });
  }

  /**
   * Applies the notes in array order. The first failure stops the loop and is rethrown, leaving
   * earlier notes applied in iw for the caller's finally to commit.
   */
  private void performPageNoteOperation(IndexWriter iw, JSONArray pageNoteArray,String bookId) throws Exception{
    PageNoteController pageNoteController = new PageNoteController();
    Pagenote pageNote = null;
    PageController pageController = new PageController();
    IndexController indexController = new IndexController();
    for(int j=0;j<pageNoteArray.length();j++) {
      JSONObject curObj = pageNoteArray.getJSONObject(j);
      pageNote = pageNoteController.getPageNoteFromJSON(curObj);
      // For example, a note whose delete flag is set has its entry removed by its note id; any
      // other note goes to indexPageNote and is added.
      if (pageNote.isDelete()) {
        indexController.deletePageNoteIndex(iw, pageNote.getNoteID());
      }  else {
        indexController.indexPageNote(iw,pageNote);
      }

    }
  }


  /**
   * args[0] carries one page note together with its bookId, and the note is added to that book's
   * index. A missing bookId throws from getString and is reported through the error callback.
   */
  private void indexPageNotes(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity) {

    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {
          PageController pageController = new PageController();
          Pagenote pageNote = new PageNoteController().getPageNoteFromJSON(args.getJSONObject(0));
          String bookId = args.getJSONObject(0).getString("bookId");
          Page curPage = pageController.getPageFromJSON(args.getJSONObject(0));
          File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
          dir = new NIOFSDirectory(indexFile);
          IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
          // The timeout is a static, process-wide default in milliseconds (40000 ms is 40 s) for
          // how long a writer waits for the write lock, not a setting held by iwc alone.
          IndexWriterConfig.setDefaultWriteLockTimeout(40000);
          iw = new IndexWriter(dir, iwc);
          IndexController indexController = new IndexController();
          indexController.indexPageNote(iw,pageNote);
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
        } finally {
          try {
            if (null != iw) {
              iw.commit();
              iw.close(); //close writer
            }
            if (null != dir) {
              dir.close();
            }
          } catch (Exception e) {
            Log.d("DKIT", "Exception " + e.getMessage());
            callbackContext.error(e.getMessage());
          }
          callbackContext.success();
        }
      }
    });
  }


  /**
   * args[0] is the page, which also carries bookId, and args[1] is the highlight. Both go to
   * IndexController.updateHighlightIndex using the book's writer.
   */
  private void updateNote(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity) {
    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {
          String bookId = args.getJSONObject(0).optString("bookId");
          File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
          dir = new NIOFSDirectory(indexFile);
          IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
          iw = new IndexWriter(dir, iwc);
          IndexController indexController = new IndexController();
          HighlightController highlightControler = new HighlightController();
          PageController pageController = new PageController();
          Page currentPage = pageController.getPageFromJSON(args.getJSONObject(0));
          Highlight highlight = highlightControler.getHighlightFromJson(args.getJSONObject(1));
          indexController.updateHighlightIndex(iw,highlight ,currentPage);
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
          ex.printStackTrace();
        } finally {
          try {
            if (null != iw) {
              iw.commit();
              iw.close(); //close writer
            }
            if (null != dir) {
              dir.close();
            }
          } catch (Exception e) {
            Log.d("DKIT", "Exception " + e.getMessage());
            callbackContext.error(e.getMessage());
          }
          callbackContext.success();
        }
      }
    });
  }

  /**
   * args[0] holds bookId and an id, and args[1] holds another id. They reach deleteHighlightIndex
   * in the same positions that performHighlightOperation uses for page id and highlight id.
   */
  private void deleteHighlight(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity){
    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {
          String bookId = args.getJSONObject(0).optString("bookId");
          File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
          dir = new NIOFSDirectory(indexFile);
          IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
          iw = new IndexWriter(dir, iwc);
          IndexController indexController = new IndexController();
          indexController.deleteHighlightIndex(iw, args.getJSONObject(0).optString("id"), args.getJSONObject(1).optString("id"));
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
          ex.printStackTrace();
        } finally {
          try {
            if (null != iw) {
              iw.commit();
              iw.close();
            }
            if (null != dir) {
              dir.close();
            }
          } catch (Exception e) {
            Log.d("DKIT", "Exception " + e.getMessage());
            callbackContext.error(e.getMessage());
          }
          callbackContext.success();
        }
      }
    });
  }

  /**
   * args[0] is a page note (bookId, noteId), as in bulkAddPageNoteBook; its entry is removed from
   * the book's index.
   */
  private void deletePageNote(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity){
    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {
          // The note's own bookId, not a separate argument, chooses the index directory.
          Pagenote pageNote = new PageNoteController().getPageNoteFromJSON(args.getJSONObject(0));
          File indexFile = indexDir(mainActivity.getExternalFilesDir(null), pageNote.getBookID());
          dir = new NIOFSDirectory(indexFile);
          IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
          iw = new IndexWriter(dir, iwc);
          new IndexController().deletePageNoteIndex(iw, pageNote.getNoteID());
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
        } finally {
          try {
            if (null != iw) {
              iw.commit();
              iw.close();
            }
            if (null != dir) {
              dir.close();
            }
          } catch (Exception e) {
            Log.d("DKIT", "Exception " + e.getMessage());
            callbackContext.error(e.getMessage());
          }
          callbackContext.success();
        }
      }
    });
  }

  private void updateHighlightIndex(final JSONArray args, final CallbackContext callbackContext, final Activity mainActivity) {
    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        IndexWriter iw = null;
        NIOFSDirectory dir = null;
        try {

          // args[0] is an array of objects, each with a page and a highlight, handled together in
          // one writer session.
          JSONArray highlight = args.getJSONArray(0);

          if(highlight.length() > 0) {
            // If the first entry has no "highlight" object, getBookId throws a
            // NullPointerException. That exception is caught, logged and sent to the error
            // callback.
            String bookId = getBookId(highlight);
            File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
            dir = new NIOFSDirectory(indexFile);

            IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
            iw = new IndexWriter(dir, iwc);

            performHighlightOperation(iw,highlight,bookId);
          } else {
            callbackContext.success();
          }

        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
        } finally {
          try {
            if (null != iw) {
              iw.commit();
              iw.close(); //close writer
            }
            if (null != dir) {
              dir.close();
            }
          } catch (Exception e) {
            Log.d("DKIT", "Exception " + e.getMessage());
            callbackContext.error(e.getMessage());
          }
          callbackContext.success();
        }
      }
    });

  }

  /**
   * For each entry, a highlight marked delete has its entry removed by page id and highlight id.
   * Any other highlight is indexed against its page, and the first failure stops the loop and
   * propagates.
   */
  private void performHighlightOperation(IndexWriter iw, JSONArray highlightArray,String bookId) throws Exception{



    HighlightController highlightController = new HighlightController();
    Highlight highlight = null;
    PageController pageController = new PageController();
    Page curPage = null;
    IndexController indexController = new IndexController();
    // Every entry goes to the writer opened for the first entry's book, whatever book a later
    // entry names.
    for(int j=0;j<highlightArray.length();j++) {
      JSONObject curObj = highlightArray.getJSONObject(j);
      // optJSONObject gives null for a missing page or highlight key, and that null is what the
      // controllers' parse methods receive.
      JSONObject currentPage = curObj.optJSONObject("page");
      highlight = highlightController.getHighlightFromJson(curObj.optJSONObject("highlight"));
      curPage = pageController.getPageFromJSON(currentPage);
      if (highlight.isDelete()) {
        indexController.deleteHighlightIndex(iw, curPage.getPageId(), highlight.getHighlightId());
      } else {
        indexController.indexHighlight(iw, curPage, highlight);
      }

    }

  }

  /**
   * Reads the book key from the highlight object of the first entry only. A missing highlight
   * object throws NullPointerException, while a missing book key returns optString's default
   * without throwing.
   */
  private String getBookId(JSONArray args) throws JSONException{
      JSONObject highlight = args.getJSONObject(0).optJSONObject("highlight");
      return highlight.optString("book");
  }

  /**
   * Returns <filesDir>/IndexFile/<bookId> after comparing canonical paths, so an id containing ..
   * or leading through a symlink cannot reach outside IndexFile. For example, b1 gives
   * .../IndexFile/b1, while ../other resolves beside IndexFile and throws IOException. A null
   * filesDir, which getExternalFilesDir returns when external storage is unavailable, throws
   * NullPointerException here, and each caller catches it.
   */
  private static File indexDir(File filesDir, String bookId) throws IOException {
    File base = new File(filesDir.getPath() + "/IndexFile");
    File dir = new File(base, bookId);
    String basePath = base.getCanonicalPath();
    String dirPath = dir.getCanonicalPath();
    // Appending the separator stops a sibling such as IndexFileX from passing the prefix test
    // against IndexFile.
    if (!dirPath.equals(basePath) && !dirPath.startsWith(basePath + File.separator)) {
      throw new IOException("Invalid book id: " + bookId);
    }
    return dir;
  }

  /**
   * The check runs on the calling thread, but the delete itself runs later on INDEX_WRITES, after
   * the changes asked for before it. success is therefore sent before the index is actually
   * removed; a failed validation answers the error callback.
   */
  private void deleteBook(JSONArray args, CallbackContext callbackContext,final Activity mainActivity) {

    try {
      // Here args[0] is the bookId as a plain string, unlike the write actions that read it from
      // an object.
      final String bookId = args.getString(0);
      // Called only for its check. The returned path is discarded because deleteIndexes receives
      // the id and the files directory instead.
      indexDir(mainActivity.getExternalFilesDir(null), bookId);
      INDEX_WRITES.execute(new Runnable() {
        @Override
        public void run() {
          IndexController indexController = new IndexController();
          indexController.deleteIndexes(bookId, mainActivity.getExternalFilesDir(null));
        }
      });
    } catch (Exception ex) {
      Log.d("DKIT", "Exception " + ex.getMessage());
      callbackContext.error(ex.getMessage());
    } finally {
      callbackContext.success();
    }

  }

  /**
   * args[0] is the query, args[1] the bookId and args[2] a file index passed through to
   * IndexController.searchBook. The query is trimmed and lower-cased before the search. A blank
   * query skips the search and answers success with an empty array.
   */
  private void searchBook(final JSONArray args, final CallbackContext callbackContext,final Activity mainActivity) {

    // Searches use Cordova's pool instead of INDEX_WRITES, so a search does not wait behind queued
    // index changes.
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        JSONArray result = new JSONArray();
        try {
          String queryTerm = args.getString(0).trim();
          if (null != queryTerm && queryTerm.length() > 0 && !queryTerm.isEmpty()) {
            String bookId = args.getString(1);
            // Only the check matters here, because IndexController is given the id and the files
            // directory and locates the index itself.
            indexDir(mainActivity.getExternalFilesDir(null), bookId);
            String fileIndex = args.getString(2);
            IndexController indexController = new IndexController();
            result = indexController.searchBook(bookId,queryTerm.toLowerCase(), mainActivity.getExternalFilesDir(null), fileIndex);
          }
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
        } finally {
          // After an error this success is ignored, so a failure never looks like a search with
          // no hits.
          callbackContext.success(result);
        }
      }
    });

  }

  /**
   * Rebuilds one book's index: the whole args array is parsed into a Book, its existing indexes
   * are deleted, and its content is indexed again. Running on INDEX_WRITES keeps the rebuild from
   * overlapping any other queued change to an index.
   */
  private void indexBook(final JSONArray args, final CallbackContext callbackContext,final Activity mainActivity) {
    INDEX_WRITES.execute(new Runnable() {
      public void run() {
        try {
          BookController bookController = new BookController();
          Book book = bookController.getBookFromJson(args);
          // Checks the id before anything is deleted, so a rejected id leaves all indexes
          // untouched and answers the error callback.
          indexDir(mainActivity.getExternalFilesDir(null), book.getBookId());
          IndexController indexController = new IndexController();
          indexController.deleteIndexes(book.getBookId(), mainActivity.getExternalFilesDir(null));
          indexController.indexBookContent(book, mainActivity.getExternalFilesDir(null));
        } catch (Exception ex) {
          Log.d("DKIT", "Exception " + ex.getMessage());
          callbackContext.error(ex.getMessage());
        } finally {
          callbackContext.success();
        }
      }
    });
  }
  /**
   * args[0] gives the bookId, args[1] the page, parsed with getPageFromJSONForNotes, and args[2]
   * the highlight, which is added to the book's index against that page.
   */
  private void indexHighlight(final JSONArray args, final CallbackContext callbackContext,final Activity mainActivity) {

    INDEX_WRITES.execute(new Runnable() {
    public void run() {
      IndexWriter iw = null;
      NIOFSDirectory dir = null;
      try {
        PageController pageController = new PageController();
        HighlightController highlightController = new HighlightController();
        // The highlight is parsed before the bookId is read, so a malformed highlight fails first
        // and no index directory is opened.
        Highlight highlight = highlightController.getHighlightFromJson(args.getJSONObject(2));

        String bookId = args.getJSONObject(0).getString("bookId");
        Page curPage = pageController.getPageFromJSONForNotes(args.getJSONObject(1));
        File indexFile = indexDir(mainActivity.getExternalFilesDir(null), bookId);
        dir = new NIOFSDirectory(indexFile);
        IndexWriterConfig iwc = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);
          iw = new IndexWriter(dir, iwc);

        IndexController indexController = new IndexController();

        indexController.indexHighlight(iw, curPage, highlight);

      } catch (Exception ex) {
        Log.d("DKIT", "Exception " + ex.getMessage());
        callbackContext.error(ex.getMessage());
      } finally {
        try {
          if (null != iw) {
            iw.commit();
            iw.close(); //close writer
          }
          if (null != dir) {
            dir.close();
          }
        } catch (Exception e) {
          Log.d("DKIT", "Exception " + e.getMessage());
          callbackContext.error(e.getMessage());
        }
        callbackContext.success();
      }
    }
  });
}
}
