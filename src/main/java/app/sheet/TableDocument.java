/*
 * Turns a stored table sheet into a grid of cell strings and back again. The constructor decodes
 * the content with stripTabs, finds the first "table" node in the JSON document, and records
 * whether the first row and first column are headers. getCell and setCell read and edit the grid,
 * renderToHtml exports it as Markdown and HTML, and getSpannedCell caches styled text per cell.
 * toJson rebuilds the document and encodes it with encodeContent, which is the form the
 * constructor reads. cells, rowCount and columnCount must stay in step, and every edit clears the
 * cached span for the cells it touches.
 */
package app.sheet;

import android.text.Spannable;
import android.text.TextUtils;

import app.editor.ui.EditableText;

import app.identity.IdentityProvider;

import app.sync.DisplayUtils;
import app.sync.TaggedText;

import export.LineBreakHtmlRenderer;
import export.MarkdownPlainExporter;

import markdown.MarkdownParser2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TableDocument {
	/**
	 * Keyed by "row_col", so row 2 col 10 gives "2_10" and never clashes with row 21 col 0, which
	 * gives "21_0".
	 */
	public final HashMap<String, Spannable> spanCache = new HashMap<>();
	
	public boolean hasHeaderRow, hasHeaderColumn;
	public ArrayList<List<String>> cells = new ArrayList<>();
	public int rowCount = 0, columnCount = 0;
	
	/**
	 * Reverses encodeContent by unescaping, then decoding, then removing tabs. Null or empty input
	 * gives "".
	 */
	public static String stripTabs(final String string) {
		if (!TextUtils.isEmpty(string)) {
			String str = DisplayUtils.unescape(string);
			str = IdentityProvider.decodeGzipBase64(str);
			str = str.replace("\t", "");
			return str;
		} else {
			return "";
		}
	}
	
	/**
	 * Normalizes line breaks, encodes and then escapes, in the reverse order of stripTabs.
	 */
	public static String encodeContent(final String string) {
		if (!TextUtils.isEmpty(string)) {
			String str = DisplayUtils.normalizeContent(string);
			str = IdentityProvider.encodeGzipBase64(str);
			str = DisplayUtils.escape(str);
			return str;
		} else {
			return "";
		}
	}

	public TableDocument(String text){
		if (!TextUtils.isEmpty(text)){
			text = stripTabs(text);
		} else {
			text = "";
		}
		// Content that is empty or decodes to nothing gives a 0 by 0 grid.
		if(TextUtils.isEmpty(text)){
			resize(0, 0);
		} else {
			if (text != null) {
				// Try to detect and extract table from the document JSON
				try {
					JSONObject json = new JSONObject(text.replace("\t", ""));
					JSONArray content = json.optJSONArray("content");
					if (content != null && content.length() != 0) {
						JSONObject table = null;
						for (int i = 0; i < content.length(); i++) {
							JSONObject node = content.optJSONObject(i);
							if (node == null) {
								continue;
							}
							if ("table".equals(node.optString("type", ""))) {
								table = node;
								break;
							}
						}
						if (table == null) {
							// A document without a table, or a table without rows, leaves the grid
							// empty at 0 by 0.
							return;
						}
						JSONArray tableRows = table.optJSONArray("content");
						if (tableRows == null) {
							return;
						}
						detectHeaders(tableRows);
						// Determine row count – use tableRows length
						JSONArray rows = tableRows;
						rowCount = rows.length();
						// Compute column count: max length of any row's content
						int maxCols = 0;
						for (int i = 0; i < rows.length(); i++) {
							JSONObject rowObj = rows.optJSONObject(i);
							JSONArray rowContent = rowObj != null ? rowObj.optJSONArray("content") : null;
							if (rowContent != null) {
								int len = rowContent.length();
								if (len > maxCols) {
									// Short rows are padded with "". Rows of 2 and 3 cells give a
									// 3-column grid, and the first row's third cell stays empty.
									maxCols = len;
								}
							}
						}
						columnCount = maxCols;
						cells = new ArrayList<>(rowCount);
						for (int r = 0; r < rowCount; r++) {
							ArrayList<String> row = new ArrayList<>(columnCount);
							for (int c = 0; c < columnCount; c++) {
								row.add("");
							}
							cells.add(row);
						}
						for (int r = 0; r < rows.length(); r++) {
							JSONObject rowObj = rows.optJSONObject(r);
							if (rowObj == null) {
								continue;
							}
							JSONArray rowContent = rowObj.optJSONArray("content");
							if (rowContent == null) {
								continue;
							}
							for (int ccol = 0; ccol < rowContent.length(); ccol++) {
								JSONObject cellObj = rowContent.optJSONObject(ccol);
								JSONArray cellContent = cellObj != null ? cellObj.optJSONArray("content") : null;
								String cellText = extractText(cellContent);
								cells.get(r).set(ccol, cellText);
							}
						}
					}
				} catch (JSONException e) {
					// Not a valid table JSON, ignore
				}
			}
			
		}
	}
	
	/**
	 * Keeps only "text" pieces inside "paragraph" nodes and joins paragraphs with a line break.
	 * ["a", empty] gives "a\n", while [empty, "b"] gives "b" because no break is added while the
	 * buffer is still empty.
	 */
	public static String extractText(JSONArray content) {
		StringBuilder sb = new StringBuilder();
		if (content == null) {
			return "";
		}
		for (int i = 0; i < content.length(); i++) {
			JSONObject node = content.optJSONObject(i);
			if (node == null) {
				continue;
			}
			String nodeType = node.optString("type", "");
			if ("paragraph".equals(nodeType)) {
				JSONArray piecesArray = node.optJSONArray("content");
				StringBuilder paragraph = new StringBuilder();
				if (piecesArray != null) {
					for (int j = 0; j < piecesArray.length(); j++) {
						JSONObject piece = piecesArray.optJSONObject(j);
						if (piece == null) {
							continue;
						}
						String pieceType = piece.optString("type", "");
						if ("text".equals(pieceType)) {
							paragraph.append(piece.optString("text", ""));
						}
					}
				}
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(paragraph);
			}
		}
		return sb.toString();
	}
	
	public void ensureRows() {
		int neededRows = rowCount + 1; // we want to add one row
		// Every call appends exactly one row of columnCount empty strings at the end, so cached
		// span keys of existing cells stay valid.
		if (neededRows <= rowCount) {
			return; // nothing to do
		}
		// Add missing rows
		for (int r = rowCount; r < neededRows; r++) {
			ArrayList<String> newRow = new ArrayList<>(columnCount);
			for (int c = 0; c < columnCount; c++) {
				newRow.add("");
			}
			cells.add(newRow);
		}
		rowCount = neededRows;
	}
	
	public void detectHeaders(JSONArray tableRows) {
		// Both flags are reset first, so an empty table reports no headers.
		hasHeaderRow = false;
		hasHeaderColumn = false;
		
		if (tableRows.length() == 0) {
			return;
		}
		
		JSONObject firstRow = tableRows.optJSONObject(0);
		boolean allHeader = true;
		JSONArray firstRowContent = firstRow != null ? firstRow.optJSONArray("content") : null;
		// If the first row has no content array, allHeader stays true and the table is treated as
		// having a header row.
		if (firstRowContent != null) {
			for (int i = 0; i < firstRowContent.length(); i++) {
				JSONObject cell = firstRowContent.optJSONObject(i);
				String type = cell != null ? cell.optString("type", "") : "";
				if (!"header".equals(type)) {
					allHeader = false;
					break;
				}
			}
		}
		hasHeaderRow = allHeader;
		
		boolean allHeaderFirstCol = true;
		// The first column counts as a header only if every row exists, has at least one cell, and
		// starts with a "header" cell.
		for (int r = 0; r < tableRows.length(); r++) {
			JSONObject row = tableRows.optJSONObject(r);
			if (row == null) {
				allHeaderFirstCol = false;
				break;
			}
			JSONArray rowContent = row.optJSONArray("content");
			if (rowContent == null || rowContent.length() <= 0) {
				allHeaderFirstCol = false;
				break;
			}
			JSONObject firstCell = rowContent.optJSONObject(0);
			String type = firstCell != null ? firstCell.optString("type", "") : "";
			if (!"header".equals(type)) {
				allHeaderFirstCol = false;
				break;
			}
		}
		hasHeaderColumn = allHeaderFirstCol;
	}
	
	public String getCell(int row, int col) {
		// Out-of-range coordinates give "" instead of throwing.
		if (row < 0 || row >= rowCount || col < 0 || col >= columnCount) {
			return "";
		}
		return cells.get(row).get(col);
	}
	
	public void setCell(int row, int col, String value) {
		if (row < 0 || row >= rowCount || col < 0 || col >= columnCount) {
			return;
		}
		// Null is stored as "", and only this cell's cached span is dropped.
		cells.get(row).set(col, value == null ? "" : value);
		spanCache.remove(row + "_" + col);
	}
	
	/**
	 * Replaces the whole grid with empty cells; existing text is not kept. Negative sizes leave
	 * the grid unchanged.
	 */
	public void resize(int newRows, int newCols) {
		if (newRows < 0 || newCols < 0) {
			return;
		}
		ArrayList<List<String>> newCells = new ArrayList<>(newRows);
		for (int r = 0; r < newRows; r++) {
			ArrayList<String> newRow = new ArrayList<>(newCols);
			for (int c = 0; c < newCols; c++) {
				newRow.add("");
			}
			newCells.add(newRow);
		}
		cells = newCells;
		spanCache.clear();
		rowCount = newRows;
		columnCount = newCols;
	}
	
	public void renderToHtml(TaggedText text, TaggedText htmlDoc, boolean stripFormatting) {
		StringBuilder htmlSoup = new StringBuilder();
		StringBuilder markdownBuilder = new StringBuilder();
		// When set, the HTML is wrapped in a full page with a UTF-8 charset and a base font size.
		if (stripFormatting) {
			htmlSoup.append("<html><head><meta charset=\"utf-8\"/><style>");
			htmlSoup.append("body{font-size:18px;}");
			htmlSoup.append("</style></head><body>");
		}
		htmlSoup.append("<table>");
		// Markdown tables need a header line, so a table without a header row gets a blank one
		// first. For 2 columns this is "| | |\n| --- | --- |\n".
		if (!hasHeaderRow) {
			for (int c = 0; c < columnCount; c++) {
				markdownBuilder.append("| ");
			}
			markdownBuilder.append("|\n");
			for (int c = 0; c < columnCount; c++) {
				markdownBuilder.append("| --- ");
			}
			markdownBuilder.append("|\n");
		}
		for (int r = 0; r < rowCount; r++) {
			htmlSoup.append("<tr>");
			for (int c = 0; c < columnCount; c++) {
				// A cell is a header if it is in the first row with hasHeaderRow, or in the first
				// column with hasHeaderColumn.
				boolean header = (hasHeaderRow && r == 0) || (hasHeaderColumn && c == 0);
				if (header) {
					htmlSoup.append("<th>");
				} else {
					htmlSoup.append("<td>");
				}
				markdownBuilder.append("| ");
				String cellMarkdown = getCell(r, c);
				MarkdownPlainExporter plainText = new MarkdownPlainExporter();
				// Markdown output holds the cell's plain text, while the HTML output renders the
				// cell through LineBreakHtmlRenderer.
				plainText.render(cellMarkdown, "", null);
				markdownBuilder.append(plainText.buffer.toString());
				htmlSoup.append(new LineBreakHtmlRenderer().renderToString(cellMarkdown));
				if (header) {
					htmlSoup.append("</th>");
				} else {
					htmlSoup.append("</td>");
				}
			}
			markdownBuilder.append("|\n");
			// With a real header row, the separator line goes right after row 0.
			if (hasHeaderRow && r == 0) {
				for (int c = 0; c < columnCount; c++) {
					markdownBuilder.append("| --- ");
				}
				markdownBuilder.append("|\n");
			}
			htmlSoup.append("</tr>");
		}
		htmlSoup.append("</table>");
		if (stripFormatting) {
			htmlSoup.append("</body></html>");
		}
		text.text = markdownBuilder.toString();
		// text must not be null, but htmlDoc may be null when only Markdown is wanted.
		if (htmlDoc != null) {
			htmlDoc.text = htmlSoup.toString();
		}
	}
	
	public Spannable getSpannedCell(int row, int col) {
		String k = String.valueOf(row) + "_" + col;
		Spannable result = spanCache.get(k);
		if (result == null) {
			String raw = getCell(row, col);
			// The header flag is passed to the inline parser, so header cells are styled
			// differently. Out-of-range cells are parsed as "" and cached as well.
			boolean isHeader = (hasHeaderRow && row == 0) || (hasHeaderColumn && col == 0);
			EditableText h = MarkdownParser2.getInstance().parseInlineText(raw, isHeader).getSpannable(true);
			spanCache.put(k, h);
			return h;
		} else {
			return result;
		}
	}
	
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"type\":\"doc\",\"content\":[{\"type\":\"table\",\"content\":[");
		for (int r = 0; r < rowCount; r++) {
			if (r > 0) {
				sb.append(",");
			}
			StringBuilder row = new StringBuilder();
			// start row object
			row.append("{\"type\":\"row\",\"content\":[");
			for (int c = 0; c < columnCount; c++) {
				if (c > 0) {
					row.append(",");
				}
				// Header status comes from the two flags, so detectHeaders sees the same layout
				// again when the result is read back.
				boolean header = (hasHeaderRow && r == 0) || (hasHeaderColumn && c == 0);
				String cellText = cells.get(r).get(c);
				String cellType = header ? "header" : "cell";
				if (cellText == null) {
					cellText = "";
				}
				// Each line of a cell becomes its own paragraph, and -1 keeps trailing empty
				// lines. "a\n\nb" gives three paragraphs: "a", an empty one, and "b".
				String[] pieceLines = cellText.split("\n", -1);
				StringBuilder cell = new StringBuilder();
				cell.append("{\"type\":\"").append(cellType).append("\",");
				// Every cell spans one row and one column; width and background are always written
				// as null.
				cell.append("\"attrs\":{\"colspan\":1,\"rowspan\":1,\"colwidth\":null,\"background\":null},");
				cell.append("\"content\":[");
				if (pieceLines.length > 0) {
					for (int i = 0; i < pieceLines.length; i++) {
						if (i > 0) {
							cell.append(",");
						}
						// Backslashes, quotes and control characters are escaped, and the
						// surrounding quotes are removed. A slash stays as it was stored before.
						String text = JSONObject.quote(pieceLines[i]).replace("\\/", "/");
						text = text.substring(1, text.length() - 1);
						// An empty line is written as a paragraph with no content node.
						if (TextUtils.isEmpty(text)) {
							cell.append("{\"type\":\"paragraph\"}");
						} else {
							cell.append("{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"").append(text).append("\"}]}");
						}
					}
				} else {
					cell.append("{\"type\":\"paragraph\"}");
				}
				cell.append("]}");
				row.append(cell);
			}
			row.append("]}");
			sb.append(row);
		}
		sb.append("]}]}");
		// The result is encoded, not plain JSON, so the constructor can read it back through
		// stripTabs.
		return encodeContent(sb.toString());
	}
}
