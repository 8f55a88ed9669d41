/*
 * Maintains one Lucene full-text index per book under appPath/IndexFile/<bookId>, searches it, and
 * returns the results as JSON. Page text is decrypted, stripped of markup and indexed in bulk.
 * Highlights and page notes are indexed one at a time through an IndexWriter the caller supplies;
 * each first deletes any document with the same recordId, and committing is left to that caller.
 * Every document carries a recordId of "content", "highlight" or "pagenote" followed by an id,
 * plus bookId, title and pageNumber. searchBook builds a boosted wildcard query over the fields
 * its search type chooses, then re-checks each hit's stored text to pick the phrase or word to
 * show. It builds a snippet around that word, groups the results by kind sorted by page number,
 * and caps the JSON output.
 */
package com.cisco.dkit.controller;

import android.text.Html;
import android.util.Log;

import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Highlight;
import com.cisco.dkit.domain.Page;
import com.cisco.dkit.domain.Pagenote;
import com.cisco.dkit.plugins.DKitConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.NIOFSDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; each method either opens and closes its own directory or works on a writer passed
 * in by the caller.
 */
public class IndexController {

	/**
	 *Creates index files for text content present in page.
	 */

	public void indexBookContent(Book book, File appPath) throws Exception {
		NIOFSDirectory luceneDirectory = null;
		IndexWriter indexWriter = null;
		try {
			// Each book has its own index directory, named by its bookId under appPath/IndexFile.
			// searchBook and deleteIndexes build the same path, so all three must change together.
			luceneDirectory = new NIOFSDirectory(new File(appPath.getPath()
 + "/IndexFile", book.getBookId()));
			IndexWriterConfig config = new IndexWriterConfig(DKitConstants.LUCENE_VERSION, DKitConstants.STANDARD_ANALYZER);

			PageController pageController = new PageController();
			List<Page> list = book.getPages();
			indexWriter = new IndexWriter(luceneDirectory, config);
			for (Page page : list) {
				// Pages are decrypted one at a time with the page key and the book's epubId. A
				// failure on any page ends the loop, but the finally block still commits the pages
				// added before it.
				String pageContent = pageController.getDecryptedFileContents(
						page.getKey(), appPath, page.getPath(),
						book.getEpubId());
				// Each page must contain "<body": without it, indexOf returns -1 and substring
				// throws. Only the text from the body tag to the end is kept, so nothing before
				// the body is indexed.
				int bodyTagStarts = pageContent.indexOf("<body");
				int bodyTagEnds = pageContent.length();
				String pageContentExtracted = pageContent.substring(
						bodyTagStarts, bodyTagEnds);
				// Html.fromHtml removes tags and decodes entities. Newlines are then deleted
				// rather than replaced with spaces, so words on either side of a line break run
				// together.
				String pageContentWithoutTagAndSpecialChar = Html.fromHtml(
						pageContentExtracted).toString();
				String pageContentWithoutNewLines = pageContentWithoutTagAndSpecialChar.replace("\n", "");
				org.apache.lucene.document.Document lucene_document = new org.apache.lucene.document.Document();
				// The same text goes into three "content" fields: analyzed for word queries,
				// unanalyzed for whole-string wildcard matching, and a lower-cased analyzed copy.
				// Document.get returns the first value added, so search snippets are cut from this
				// original-case text.
				lucene_document.add(new Field("content",pageContentWithoutNewLines,
						Field.Store.YES, Field.Index.ANALYZED));
				
				lucene_document.add(new Field("content",pageContentWithoutNewLines,
						Field.Store.YES, Field.Index.NOT_ANALYZED));
				
				lucene_document.add(new Field("content",pageContentWithoutNewLines.toLowerCase(), Field.Store.YES, 
						Field.Index.ANALYZED));

				lucene_document.add(new Field("bookId", page.getBookId(),
						Field.Store.YES, Field.Index.NOT_ANALYZED));
				lucene_document.add(new Field("title", page.getTitle(),
						Field.Store.YES, Field.Index.NOT_ANALYZED));
				lucene_document.add(new Field("pageNumber", page
						.getPageNumber(), Field.Store.YES,
						Field.Index.NOT_ANALYZED));
				// recordId is analyzed. Deletions elsewhere parse their ids with the same
				// analyzer, so the query terms match the tokens stored here.
				lucene_document.add(new Field("recordId", "content"
						+ page.getPageId(), Field.Store.YES,
						Field.Index.ANALYZED));
				lucene_document.add(new Field("type", "content",
						Field.Store.YES, Field.Index.NOT_ANALYZED));

				indexWriter.addDocument(lucene_document);
			}
		} finally {
			if (indexWriter != null) {

				// Commit runs in finally, so any partial work is saved. The writer is closed after
				// committing, and the directory is closed only after the writer has released it.
				indexWriter.commit();
				indexWriter.close();
			}
			if (luceneDirectory != null) {
				luceneDirectory.close();
			}
		}
	}
	
	/**
	 * Creates document for adding index.
	 * @return
	 */

	private org.apache.lucene.document.Document createFieldsForContent() {

		// Builds a document with the same field names as a page document but with every value
		// empty. Here the first content field is the unanalyzed one.
		org.apache.lucene.document.Document lucene_document = new org.apache.lucene.document.Document();

		lucene_document.add(new Field("content", "",
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("content", "", Field.Store.YES, 
				Field.Index.ANALYZED));

		lucene_document.add(new Field("content", "",Field.Store.YES, 
				Field.Index.NOT_ANALYZED));

		lucene_document.add(new Field("bookId", "", Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("title", "", Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("pageNumber", "", Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("recordId", "", Field.Store.YES,
				Field.Index.ANALYZED));
		lucene_document.add(new Field("type", "",
				Field.Store.YES, Field.Index.NOT_ANALYZED));

		return lucene_document;
	}
	
	/**
	 * Creates index files for highlights present in page.
	 */

	public void indexHighlight(IndexWriter indexWriter, Page page, Highlight highlight) throws Exception {
		// Deleting before adding makes this a replace: calling it twice for one highlight leaves
		// one document. Nothing is committed here, so searchBook, which opens a fresh reader, sees
		// the change only after the caller commits or closes the writer.
		deleteHighlightIfPresent(indexWriter, page, highlight);
		indexWriter.addDocument(createDocumentForHighlight(page, highlight));
    	}
	
	private void deleteHighlightIfPresent(IndexWriter indexWriter, Page page, Highlight highlight) throws Exception {
		// Documents are matched by highlight id alone.
		deleteHighlightIndex(indexWriter, page.getPageId(), highlight.getHighlightId());
	}
	
	public void deletePageNoteIndex(IndexWriter indexWriter,String pageNoteId) throws Exception{
		QueryParser parser = new QueryParser(DKitConstants.LUCENE_VERSION, "recordId", DKitConstants.STANDARD_ANALYZER);
		// The id is prefixed with "pagenote" and parsed through the analyzer used at index time,
		// so the query's terms match the tokens stored in recordId. Highlight and content
		// documents carry different prefixes and are not touched.
		indexWriter.deleteDocuments(parser.parse("pagenote"+pageNoteId));
	}
	
	private org.apache.lucene.document.Document createDocumentForHighlight(Page page, Highlight highlight) {
		
		org.apache.lucene.document.Document lucene_document = new org.apache.lucene.document.Document();

		// The highlighted text is stored three ways: analyzed, as a lower-cased unanalyzed copy,
		// and in its original case unanalyzed. The first value, the original text, is the one
		// Document.get returns when snippets are built.
		lucene_document.add(new Field("highlightText", highlight.getHighlightedText(),
				Field.Store.YES, Field.Index.ANALYZED));
		lucene_document.add(new Field("highlightText", highlight.getHighlightedText().toLowerCase(), Field.Store.YES, 
				Field.Index.NOT_ANALYZED));//fot starting with search
		
		lucene_document.add(new Field("highlightText", highlight.getHighlightedText(), Field.Store.YES, 
				Field.Index.NOT_ANALYZED));
		
		// The comment is indexed the same three ways. getHighlightComment must not return null,
		// because toLowerCase is called on it below.
		lucene_document.add(new Field("highlightTextComment", highlight.getHighlightComment(),
				Field.Store.YES, Field.Index.ANALYZED));
		lucene_document.add(new Field("highlightTextComment", highlight.getHighlightComment(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		lucene_document.add(new Field("highlightTextComment", highlight.getHighlightComment().toLowerCase(), Field.Store.YES, 
				Field.Index.NOT_ANALYZED));//fot starting with search

		lucene_document.add(new Field("bookId", page.getBookId(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("title", page.getTitle(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("pageNumber", page.getPageNumber(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("recordId", "highlight"
				+ highlight.getHighlightId(), Field.Store.YES,
				Field.Index.ANALYZED));
		lucene_document.add(new Field("type", "highlight",Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		// Only highlight documents store a guid. Results of other kinds carry a null guid, and
		// putOpt leaves that key out of their JSON.
		lucene_document.add(new Field("guid", highlight.getGuid(),Field.Store.YES,Field.Index.NOT_ANALYZED));
		return lucene_document;
	}
	
	/**
	 *Delete index files for any highlight
	 * @param indexWriter
	 * @param pageId
	 * @param recordId
	 * @throws Exception
	 */

	public void deleteHighlightIndex(IndexWriter indexWriter, String pageId,
			String recordId) throws Exception {
		QueryParser parser = new QueryParser(DKitConstants.LUCENE_VERSION, "recordId", DKitConstants.STANDARD_ANALYZER);
		// The recordId parameter is the bare highlight id; the "highlight" prefix is added here,
		// before parsing.
		indexWriter.deleteDocuments(parser.parse("highlight"+recordId));
	}
	
	/**
	 * Creates index file for any page note
	 */

	public void indexPageNote(IndexWriter indexWriter, Pagenote pagenote) throws Exception {
		// Works like indexHighlight: the delete followed by the add replaces the note, and the
		// caller commits.
		deletePageNoteIfPresent(indexWriter, pagenote);
		indexWriter.addDocument(createDocumentForPageNote(pagenote));
	}
	
	private void deletePageNoteIfPresent(IndexWriter indexWriter, Pagenote pagenote) throws Exception {
		deletePageNoteIndex(indexWriter, pagenote.getNoteID());
	}
	
	private org.apache.lucene.document.Document createDocumentForPageNote(Pagenote pagenote) {
		org.apache.lucene.document.Document lucene_document = new org.apache.lucene.document.Document();

		// The comment is stored analyzed, unanalyzed and lower-cased. getPageNotesComment must not
		// be null for the toLowerCase call.
		lucene_document.add(new Field("pagenoteText", pagenote.getPageNotesComment(),
				Field.Store.YES, Field.Index.ANALYZED));
		lucene_document.add(new Field("pagenoteText", pagenote.getPageNotesComment(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("pagenoteText", pagenote.getPageNotesComment().toLowerCase(), Field.Store.YES, 
				Field.Index.NOT_ANALYZED));

		// The bookId, title and page number all come from the note itself, so no Page object is
		// needed.
		lucene_document.add(new Field("bookId", pagenote.getBookID(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("title", pagenote.getPageTitle(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("pageNumber", pagenote.getPageNumber(),
				Field.Store.YES, Field.Index.NOT_ANALYZED));
		lucene_document.add(new Field("recordId", "pagenote"
				+ pagenote.getNoteID(), Field.Store.YES,
				Field.Index.ANALYZED));
		lucene_document.add(new Field("type", "pagenote",
				Field.Store.YES, Field.Index.NOT_ANALYZED));

		return lucene_document;
	}
	/**
	 * Search for text in the content or highlights.
	 * @param bookId
	 * @param searchString
	 * @param appPath
	 * @param searchType
	 * @return
	 * @throws Exception
	 */

	public JSONArray searchBook(String bookId, String searchString, File appPath, String searchType) throws Exception {
		NIOFSDirectory niofsDirectory = null;
		IndexReader indexReader = null;
		IndexSearcher indexSearcher = null;
		List<SearchResultData> searchResultList = new ArrayList<SearchResultData>();
		try {
			niofsDirectory = new NIOFSDirectory(new File(appPath.getPath()
					+ "/IndexFile", bookId));
			// Opening a directory that has never held an index throws. The catch below logs the
			// error and rethrows it to the caller.
			indexReader = IndexReader.open(niofsDirectory);
			indexSearcher = new IndexSearcher(indexReader);
			Query query = constructSearchQuery(searchString, searchType);
			
			// Only the top MAX_RESULT_COUNT hits by score are collected. The boosts therefore
			// decide which documents survive this cut, even though the final list is reordered by
			// kind and page number. The false flag tells the collector that documents may arrive
			// out of order.
			TopScoreDocCollector collector = TopScoreDocCollector.create(DKitConstants.MAX_RESULT_COUNT, false);
			indexSearcher.search(query, collector);
			ScoreDoc[] scoreDoc = collector.topDocs().scoreDocs;
			// Extraction reads stored fields through the searcher, so it must run before the
			// finally block closes the reader.
			searchResultList = extractSearchResultsFromHits(searchString, searchType, indexSearcher, scoreDoc);
		} catch (Exception e) {
			Log.e("Search Error", String.valueOf(e.getMessage()));
			throw e;
		} 
		finally{

			if (indexReader != null) {

				indexReader.close();
			}
			if (indexSearcher != null) {
				indexSearcher.close();
			}
			if (niofsDirectory != null) {
				niofsDirectory.close();
			}
		}
		// The JSON is built after everything is closed, using only the strings already copied into
		// the results.
		return asSortedJsonArray(searchResultList);
	}

	private Query constructSearchQuery(String searchString, String type)
			throws ParseException {
		
		// There is one parser per searchable field. Each allows a leading wildcard and leaves
		// expanded wildcard terms in the case they were typed.
		QueryParser parser1 = new QueryParser(DKitConstants.LUCENE_VERSION, "content",DKitConstants.STANDARD_ANALYZER);
		parser1.setAllowLeadingWildcard(true);
		parser1.setLowercaseExpandedTerms(false);
		
		QueryParser parser2 = new QueryParser(DKitConstants.LUCENE_VERSION, "highlightText", DKitConstants.STANDARD_ANALYZER);
		parser2.setAllowLeadingWildcard(true);
		parser2.setLowercaseExpandedTerms(false);

		QueryParser parser3 = new QueryParser(DKitConstants.LUCENE_VERSION, "highlightTextComment", DKitConstants.STANDARD_ANALYZER);
		parser3.setAllowLeadingWildcard(true);
		parser3.setLowercaseExpandedTerms(false);
		
		QueryParser parser4 = new QueryParser(DKitConstants.LUCENE_VERSION, "pagenoteText", DKitConstants.STANDARD_ANALYZER);
		parser4.setAllowLeadingWildcard(true);
		parser4.setLowercaseExpandedTerms(false);

		// Wrapping the escaped string in asterisks matches it anywhere inside a term; for example,
		// "net" becomes "*net*" and matches "network". Expanded terms are not lower-cased, so
		// lower-case input matches the lower-cased copies stored at index time.
		String cleanedSearchString = "*" + QueryParser.escape(searchString) + "*";
		Query query1 = parser1.parse(cleanedSearchString);
		Query query1Plus = getNotAnalyzedQuery(searchString, "content");
		// Boosts rise from content (2) to highlight (3), highlight comment (4) and page note (5),
		// so in an "all" search annotation hits outrank page text when the collector trims the
		// results. The Plus variants keep their default boost.
		query1.setBoost(2);
		
		Query query2 = parser2.parse(cleanedSearchString);
		Query query2Plus = getNotAnalyzedQuery(searchString, "highlightText");
		query2.setBoost(3);
		
		Query query3 = parser3.parse(cleanedSearchString);
		Query query3Plus = getNotAnalyzedQuery(searchString, "highlightTextComment");
		query3.setBoost(4);
		
		Query query4 = parser4.parse(cleanedSearchString);
		Query query4Plus = getNotAnalyzedQuery(searchString, "pagenoteText");
		query4.setBoost(5);
		
		// The search type picks the clauses. "content" and "all" use SHOULD throughout, so a
		// document matching any clause is returned. "highlight", "note" and "pagenote" require the
		// wildcard query on their field and let the Plus variant only add score. An unrecognised
		// type adds no clauses, and an empty BooleanQuery matches nothing.
		BooleanQuery boolQuery1 = new BooleanQuery();
		if (type.equalsIgnoreCase("content")){
							boolQuery1.add(query1, Occur.SHOULD);
							boolQuery1.add(query1Plus, Occur.SHOULD);
		}
		else if (type.equalsIgnoreCase("all")){
			boolQuery1.add(query1, Occur.SHOULD);
			boolQuery1.add(query1Plus, Occur.SHOULD);
			boolQuery1.add(query2, Occur.SHOULD);
			boolQuery1.add(query2Plus, Occur.SHOULD);
			boolQuery1.add(query3, Occur.SHOULD);
			boolQuery1.add(query3Plus, Occur.SHOULD);
			boolQuery1.add(query4, Occur.SHOULD);
			boolQuery1.add(query4Plus, Occur.SHOULD);
		}
		else if (type.equalsIgnoreCase("highlight")){
			boolQuery1.add(query2, Occur.MUST);
			boolQuery1.add(query2Plus, Occur.SHOULD);
		}
		else if (type.equalsIgnoreCase("note")){
			// "note" searches highlight comments, not page notes.
			boolQuery1.add(query3, Occur.MUST);
			boolQuery1.add(query3Plus, Occur.SHOULD);
		}
		else if (type.equalsIgnoreCase("pagenote")){
			boolQuery1.add(query4, Occur.MUST);
			boolQuery1.add(query4Plus, Occur.SHOULD);
		}

		return boolQuery1;
	}
	
	private Query getNotAnalyzedQuery(String string, String fieldName)	throws ParseException {
			
		QueryParser parser1 = new QueryParser(DKitConstants.LUCENE_VERSION, fieldName, DKitConstants.STANDARD_ANALYZER);
		parser1.setAllowLeadingWildcard(true);
		parser1.setLowercaseExpandedTerms(false);
		// The asterisks are added before escaping, so they pass through QueryParser.escape
		// together with the search text.
		String escapedString = QueryParser.escape("*"+string+"*");
		return parser1.parse(escapedString);
	}
	private List<SearchResultData> extractSearchResultsFromHits(
			String searchString, String type, IndexSearcher indexSearcher,
			ScoreDoc[] hits) throws IOException {
		// Results are kept in one list per kind so each list can be sorted by page number alone.
		// The lists are then joined in this order: page notes, notes, highlights, content. That is
		// the order the caller receives.
		List<SearchResultData> searchResultList = new ArrayList<SearchResultData>();
		ArrayList<SearchResultData> pagenoteResults = new ArrayList<SearchResultData>();
		ArrayList<SearchResultData> highlightResults = new ArrayList<SearchResultData>();
		ArrayList<SearchResultData> noteResults = new ArrayList<SearchResultData>();
		ArrayList<SearchResultData> contentResults = new ArrayList<SearchResultData>();
		for (int i = 0; i < hits.length; i++) {
			Document document = indexSearcher.doc(hits[i].doc);
			getResultsWithoutRegexContains(searchString, type, document, pagenoteResults, highlightResults, noteResults, contentResults);
		}
		
		// The sort uses SearchResultData.compareTo, so every result's pageNumber must parse as an
		// int.
		Collections.sort(pagenoteResults); //sorting based on page number
		Collections.sort(noteResults);//sorting based on page number
		Collections.sort(highlightResults);//sorting based on page number
		Collections.sort(contentResults);//sorting based on page number
		
		searchResultList.addAll(pagenoteResults);//adding all results to be returned
		searchResultList.addAll(noteResults);//adding all results to be returned
		searchResultList.addAll(highlightResults);//adding all results to be returned
		searchResultList.addAll(contentResults);//adding all results to be returned
		for (SearchResultData sr : searchResultList){
			
			Log.i("Search", sr.type);
		}

		return searchResultList;
	}
	
	// Adds a result for the whole search string, or else for the first single word found.
	
	private void  getResultsWithoutRegexContains (String searchString, String type, Document document, 
			List<SearchResultData> pagenoteResults, List<SearchResultData> highlightResults, List<SearchResultData> noteResults, List<SearchResultData> contentResults) {
		// Words are split on single spaces and used for the per-word fallback below.
		String[] words = searchString.split(" ");
		// Document.get returns a field's first stored value, or null when the field is absent. The
		// non-null fields show the document's kind: page documents have content, highlight
		// documents have highlightText and highlightTextComment, and page-note documents have
		// pagenoteText.
		String contentString = document.get("content");//content
		String highLightString = document.get("highlightText");//highlight
		String highLightCommentString = document.get("highlightTextComment");//comment
		String pageNoteString = document.get("pagenoteText");//page note
		
		// Each field follows the same rule. If the whole search string appears, ignoring case, one
		// result is made for it. Otherwise the first word found in the text gets the result, and
		// the loop breaks, so at most one result is added per field. Example: searching "blue
		// whale" in text that contains "whale" but not "blue whale" gives a snippet around
		// "whale".
		if (type.equalsIgnoreCase("content") && contentString !=null && !contentString.equalsIgnoreCase("")){
			
			if(!contentString.toLowerCase().contains(searchString.toLowerCase())){
				for (int i = 0; i < words.length; i ++ ){
					if(contentString.toLowerCase().contains(words[i])){
				    	contentResults.add(getIndividualSearchResultData(words[i], document, "content", "content"));
				    	break;
				       }
				}
			}else{
				if (contentString.toLowerCase().contains(searchString.toLowerCase())){
				    	contentResults.add(getIndividualSearchResultData(searchString, document, "content", "content"));
			       }
			}
		}else if(type.equalsIgnoreCase("all")){

			// In "all" mode one highlight document can yield two results: a note from its comment
			// and a highlight from its text. An exception here is logged, and the document keeps
			// whatever results were added before it.
			try {
			    if(pageNoteString !=null && !pageNoteString.equalsIgnoreCase("")){
					
					if(!pageNoteString.toLowerCase().contains(searchString.toLowerCase())){
						for (int i = 0; i < words.length; i ++ ){
							if(pageNoteString.toLowerCase().contains(words[i])){
						    	pagenoteResults.add(getIndividualSearchResultData(words[i], document, "pagenoteText", "pagenote"));
						    	break;
						       }
						}
					}else{
						if (pageNoteString.toLowerCase().contains(searchString.toLowerCase())){
						    	pagenoteResults.add(getIndividualSearchResultData(searchString, document, "pagenoteText", "pagenote"));
					       }
					}
				}
				if (highLightCommentString !=null && !highLightCommentString.equalsIgnoreCase("")) {
					if (!highLightCommentString.toLowerCase().contains(searchString.toLowerCase())) {
						for (int i = 0; i < words.length; i++) {
							if (highLightCommentString.toLowerCase().contains(words[i])) {
								noteResults.add(getIndividualSearchResultData(words[i], document, "highlightTextComment", "note"));
								break;
							}
						}
					}
					else{
						if (highLightCommentString.toLowerCase().contains(searchString.toLowerCase())){
						    	noteResults.add(getIndividualSearchResultData(searchString, document, "highlightTextComment", "note"));
					       }
					}
				}
				if(highLightString !=null && !highLightString.equalsIgnoreCase("")){

					if(!highLightString.toLowerCase().contains(searchString.toLowerCase())){
						for (int i = 0; i < words.length; i ++ ){
							if(highLightString.toLowerCase().contains(words[i])){
						    	highlightResults.add(getIndividualSearchResultData(words[i], document, "highlightText", "highlight"));
						    	break;
						       }
						}
					}else{
						if (highLightString.toLowerCase().contains(searchString.toLowerCase())){
						    	highlightResults.add(getIndividualSearchResultData(searchString, document, "highlightText", "highlight"));
					       }
					}
				}
				// Page documents contribute through this block in "all" mode, and their results go
				// to the last group.
				if (contentString !=null && !contentString.equalsIgnoreCase(""))	{

					if(!contentString.toLowerCase().contains(searchString.toLowerCase())){
						for (int i = 0; i < words.length; i ++ ){
							if(contentString.toLowerCase().contains(words[i])){
						    	contentResults.add(getIndividualSearchResultData(words[i], document, "content", "content"));
						    	break;
						       }
						}
					}else{
						if (contentString.toLowerCase().contains(searchString.toLowerCase())){
						    	contentResults.add(getIndividualSearchResultData(searchString, document, "content", "content"));
					       }
					}
				}
			} catch (Exception e) {
				Log.e("Search string error", e.getMessage());
			}
		}
		else if (type.equalsIgnoreCase("highlight") && highLightString !=null && !highLightString.equalsIgnoreCase(""))	{
			
			if(!highLightString.toLowerCase().contains(searchString.toLowerCase())){
				for (int i = 0; i < words.length; i ++ ){
					if(highLightString.toLowerCase().contains(words[i])){
				    	highlightResults.add(getIndividualSearchResultData(words[i], document, "highlightText", "highlight"));
				    	break;
				       }
				}
			}else{
				if (highLightString.toLowerCase().contains(searchString.toLowerCase())){
				    	highlightResults.add(getIndividualSearchResultData(searchString, document, "highlightText", "highlight"));
			       }
			}
		}	
		else if (type.equalsIgnoreCase("note") && highLightCommentString !=null && !highLightCommentString.equalsIgnoreCase(""))	{

			if(!highLightCommentString.toLowerCase().contains(searchString.toLowerCase())){
				for (int i = 0; i < words.length; i ++ ){
					if(highLightCommentString.toLowerCase().contains(words[i])){
				    	noteResults.add(getIndividualSearchResultData(words[i], document, "highlightTextComment", "note"));
						break;
				       }
				}
			}else{
				if (highLightCommentString.toLowerCase().contains(searchString.toLowerCase())){
				    	noteResults.add(getIndividualSearchResultData(searchString, document, "highlightTextComment", "note"));
			       }
			}
		}	
		else if (type.equalsIgnoreCase("pagenote") && pageNoteString !=null && !pageNoteString.equalsIgnoreCase(""))	{

			if(!pageNoteString.toLowerCase().contains(searchString.toLowerCase())){
				for (int i = 0; i < words.length; i ++ ){
					if(pageNoteString.toLowerCase().contains(words[i])){
				    	pagenoteResults.add(getIndividualSearchResultData(words[i], document, "pagenoteText", "pagenote"));
				    	break;
				       }
				}
			}else{
				if (pageNoteString.toLowerCase().contains(searchString.toLowerCase())){
				    	pagenoteResults.add(getIndividualSearchResultData(searchString, document, "pagenoteText", "pagenote"));
			       }
			}	}
	}
	
	
	/**
	 * Holds one search result. getIndividualSearchResultData fills its fields, and asJSONObject
	 * reads them back out.
	 */
	class SearchResultData implements Comparable<SearchResultData>{
		String pageTitle;
		String pageNumber;
		String snippet;
		String type;
		String guid;

		public JSONObject asJSONObject() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			// putOpt skips null values, so a missing title or guid leaves its key out of the
			// object.
			jsonObject.putOpt("pageTitle", pageTitle);
			jsonObject.putOpt("pageNumber", pageNumber);
			jsonObject.putOpt("snippet", snippet);
			jsonObject.putOpt("type", type);
			jsonObject.putOpt("guid", guid);
			return jsonObject;
		}
		@Override
		public int compareTo(SearchResultData another) {
			// Orders results by numeric page number, so "9" sorts before "10", which a string
			// comparison would not do. Both values must be integer strings, or parseInt throws
			// NumberFormatException and the whole sort fails.
			int another_page_number = Integer.parseInt(another.pageNumber);
			int this_page_number = Integer.parseInt(pageNumber);
			return this_page_number - another_page_number;
		}
	}

	private SearchResultData getIndividualSearchResultData(String word,
			Document document, String fieldName, String type) {
		SearchResultData searchResult = new SearchResultData();
		// For a highlight comment, the highlighted passage is used as the title instead of the
		// page title.
		if (fieldName.equalsIgnoreCase("highlightTextComment")){
			searchResult.pageTitle = document.get("highlightText");
		}
		else{
			searchResult.pageTitle = document.get("title");
		}
		searchResult.pageNumber = document.get("pageNumber");
		// The snippet is cut from the first stored value of the field that matched, around the
		// chosen word or phrase.
		searchResult.snippet = getSnippetToShowSearchedWord(word,document.get(fieldName));
		searchResult.type = type;
		searchResult.guid = document.get("guid");
		return searchResult;
	}

	/**
	 * Update index in the case highlight is modified
	 * @param indexWriter
	 * @param highlight
	 * @param page
	 * @throws IOException
	 * @throws ParseException
	 */

	public void updateHighlightIndex(IndexWriter indexWriter, Highlight highlight, Page page) throws IOException,
			ParseException {
			// Does the same delete-then-add as indexHighlight, with the query built inline; the
			// caller commits.
			QueryParser parser = new QueryParser(DKitConstants.LUCENE_VERSION, "recordId",DKitConstants.STANDARD_ANALYZER);
			indexWriter.deleteDocuments(parser.parse("highlight"+highlight.getHighlightId()));
			indexWriter.addDocument(createDocumentForHighlight(page, highlight));
	}

	/**
	 * Keeps the order of the incoming list, which is already grouped and sorted. It stops at
	 * MAX_RESULT_COUNT objects, since one hit can produce more than one result.
	 */
	public JSONArray asSortedJsonArray(List<SearchResultData> searchResultList)	throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for (SearchResultData searchResult : searchResultList) {
			jsonArray.put(searchResult.asJSONObject());

			if (jsonArray.length() == DKitConstants.MAX_RESULT_COUNT) {

				break;
			}
		}
		return jsonArray;
	}

	private String getSnippetToShowSearchedWord_OLD(String searchString,String content) {
		String cleanedContent;

		cleanedContent = content.replace("&#xA;", " ");
		String snippet = cleanedContent;
		int snippetMinLength = DKitConstants.CONTENT_SNIPPET_LENGTH;
		int minAbsoluteLength = Math.min(cleanedContent.length(),snippetMinLength);

		// Builds a window regex around the raw lower-cased search string. If no match is found,
		// snippet keeps the whole cleaned content.
		String regex = "\\b.{0," + minAbsoluteLength + "}"
				+ searchString.toLowerCase() + ".{0," + minAbsoluteLength
				+ "}\\b";
		Pattern pattern = null;
		try {
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (Exception e) {
			pattern = Pattern.compile(Pattern.quote(regex), Pattern.CASE_INSENSITIVE);
		}

		Matcher matcher = pattern.matcher(cleanedContent);

		// Each find overwrites snippet, so the last match in the content wins.
		while (matcher.find()) {
			snippet = matcher.group(0);
		}
		return snippet;
	}


	private static String getSnippetToShowSearchedWord(String searchString,
			String content) {
		String cleanedContent;
		String snippet = "";

		// Any "&#xA;" sequences left in the stored text become spaces.
		cleanedContent = content.replace("&#xA;", " ");
		// QueryParser.escape puts backslashes before Lucene syntax characters. If the regex still
		// fails to compile, the whole regex is quoted, so it can match only its own literal text
		// and normally falls through to the position-based snippet below.
		String escapedSearchString = QueryParser.escape(searchString.toLowerCase());
		int snippetMinLength = DKitConstants.CONTENT_SNIPPET_LENGTH;
		// The window on each side is the snippet length, capped at the content length. For
		// example, with 25 characters of content and a snippet length of 40, the regex becomes
		// \b.{0,25}term.{0,25}\b.
		int minAbsoluteLength = Math.min(cleanedContent.length(),snippetMinLength);

		String regex = "\\b.{0," + minAbsoluteLength + "}"
				+ escapedSearchString + ".{0," + minAbsoluteLength
				+ "}\\b";
		Pattern pattern = null;
		try {
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (Exception e) {
			pattern = Pattern.compile(Pattern.quote(regex), Pattern.CASE_INSENSITIVE);
		}
		
		Matcher matcher = pattern.matcher(cleanedContent);
		// As in the older routine, the last match wins.
		while (matcher.find()) {
			snippet = matcher.group(0);
		}
		// Used only when the regex found nothing.
		if (snippet.equals("")){
		try {
			// No regex match: show the text starting up to 40 characters before the search string
			if(cleanedContent.length() > snippetMinLength){
				// Content no longer than the snippet length is returned whole. Otherwise the
				// snippet starts snippet-length characters before the first case-insensitive
				// occurrence and runs to the end of the content. The min always picks position
				// minus length, which is then clamped at 0. With length 10: a match at 25 starts
				// at 15, a match at 4 starts at 0, and no match (-1) starts at 0, giving the whole
				// content.
				int position = cleanedContent.toLowerCase().indexOf(searchString.toLowerCase());
				int minAbsoluteLpos = position - snippetMinLength;
				
				position=Math.min(position, minAbsoluteLpos);
				if (position <0){
					position =0;
				}
				cleanedContent = cleanedContent.substring(position);
			}		
			snippet = cleanedContent;
		} catch (Exception e) {
		}
		}
		return snippet;
	}

	/**
	 * Deletes the directory for the specified Book Id
	 * @param bookId
	 * @param appPath
	 */

	public void deleteIndexes(String bookId,File appPath){
		// Uses the same path as indexing and search. Nothing happens if the book was never
		// indexed.
		File indexFile = new File(appPath.getPath()+"/IndexFile", bookId);
		if (indexFile.exists()){
		deleteDirectoryRecursively(indexFile);
		}
	}

	/**
	 * Recursively deletes the directory
	 * @param file
	 */
	
	private void deleteDirectoryRecursively(File file) {
		// Children are deleted depth-first before the directory itself, because File.delete
		// removes only empty directories. The boolean each delete returns is ignored, so failures
		// go unreported.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files)
				deleteDirectoryRecursively(f);
		}
		file.delete();
	}
}
