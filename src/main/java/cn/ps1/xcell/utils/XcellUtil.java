/*
 * Fills an Excel template sheet with header values and detail records, then either saves the
 * workbook or converts it into iText PDF tables. Placeholders in braces are resolved by
 * putCellValue: plain ones read headMap or the first record, while a cell with a "$" after its
 * first character marks a detail row that addExcelRow copies once per record. For PDF, writePdf
 * walks recordMapList and multiPdfTables splits each entry's list into pages, refilling the
 * template per page and turning each filled sheet into a table through onePdfTable. The current
 * recordMap, record, headMap and xlsxUtil are instance fields shared by all these steps and
 * overwritten on each pass.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.XlsxUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XcellUtil {

  private static Logger LOG = LoggerFactory.getLogger(XcellUtil.class);

  // mm -> pt
  private static final float CARDINAL = 2.83527F;

  /**
   * Height in points given to a sheet row that does not exist when it is drawn as a blank PDF row.
   */
  private static final float ROW_HEIGHT = 13.8F;

  /**
   * Detail rows per PDF page; multiPdfTables turns 0 into 9999, giving a single page, and
   * setPageRows keeps it a multiple of rowScope.
   */
  private int pageRows = 30;

  /**
   * Sheet rows taken by each record; the template detail block is this many rows high, and every
   * record or blank filler adds this many rows.
   */
  private int rowScope = 1;

  /**
   * Margins go to the iText Document as they are, in points; unlike page width and height they get
   * no millimetre conversion.
   */
  protected float marginLeft = 0;

  protected float marginRight = 0;

  protected float marginTop = 0;

  protected float marginBottom = 0;

  /**
   * When set, writePdf rotates the page rectangle, swapping width and height.
   */
  private boolean rotating = false;

  /**
   * When set, multiPdfTables appends empty maps to the record list in place until it fills whole
   * pages; in writePdf this is the list stored under "rows", and empty maps print as blank detail
   * cells.
   */
  private boolean filling = true;

  /**
   * When set, fillExcelSheet inserts blank template rows after the last record up to the end of
   * the page window.
   */
  private boolean padding = true;

  private boolean pageNumber = false;

  private float pageWidth = 210 * CARDINAL; // 宽度(210mm)

  private float pageHeight = 297 * CARDINAL; // 高度(297mm)

  /**
   * Divisor of the recordMap key count; a nonzero remainder picks a template variant in
   * multiPdfTables, so it must not be 0 while a template path is set.
   */
  private int pageSplit = 1; // 页码切换

  /**
   * Overwritten once, while it still equals 1, with the index of the first detail row; onePdfTable
   * uses it as the number of header rows repeated on each PDF page.
   */
  private int pageHeader = 1; // 表头行数

  /**
   * Header values for plain placeholders; multiPdfTables also puts pageNo and pageSize into it, so
   * it must be a mutable map and not null.
   */
  private Map<String, Object> headMap;

  /**
   * Detail list being filled; putCellValue falls back to its first element for header
   * placeholders.
   */
  private List<Map<String, String>> record;

  /**
   * Entry of recordMapList being processed; its key count decides the page window width and
   * whether header rows repeat.
   */
  private Map<String, List<Map<String, String>>> recordMap;

  private List<Map<String, List<Map<String, String>>>> recordMapList;

  private XlsxUtil xlsxUtil;

  private ParseUtil parseUtil;

  /**
   * Path from which multiPdfTables reloads the template for each page; null when built from a
   * stream alone.
   */
  private String templFile;

  /**
   * Leaves the head map and record list null, so setHeadMap and setRecordMapList must be called
   * before filling or writing.
   */
  public XcellUtil(String file) {
    init(file, null, null);
  }

  public XcellUtil(String file, Map<String, Object> head) {
    init(file, head, null);
  }

  public XcellUtil(String file, Map<String, Object> head,
                   List<Map<String, List<Map<String, String>>>> recordMapList) {
    init(file, head, recordMapList);
  }

  /**
   * Keeps templFile null, so multiPdfTables reuses this XlsxUtil and only calls initWorkbook on it
   * for each page.
   */
  public XcellUtil(InputStream fileInp, Map<String, Object> head,
                   List<Map<String, List<Map<String, String>>>> recordMapList) {
    headMap = head;
    this.recordMapList = recordMapList;
    xlsxUtil = new XlsxUtil(fileInp);
    parseUtil = new ParseUtil();
  }

  /**
   * The first workbook comes from the stream, but later PDF pages are reloaded from templFile.
   */
  public XcellUtil(InputStream fileInp, String templFile, Map<String, Object> head,
                   List<Map<String, List<Map<String, String>>>> recordMapList) {
    this.templFile = templFile;
    headMap = head;
    this.recordMapList = recordMapList;
    xlsxUtil = new XlsxUtil(fileInp);
    parseUtil = new ParseUtil();
  }

  private void init(String templFile, Map<String, Object> head,
                    List<Map<String, List<Map<String, String>>>> recordMapList) {
    this.templFile = templFile;
    headMap = head;
    this.recordMapList = recordMapList;
    xlsxUtil = new XlsxUtil(templFile);
    parseUtil = new ParseUtil();
  }


  /**
   * Fills the sheet for Excel output: every entry of recordMapList is applied to the same sheet in
   * turn, with its index as page number. The record field persists across entries, so it is null
   * only if no entry so far had "rows" and setRecord was not called; then the entry's key count
   * becomes the page size and later entries are skipped.
   */
  public void fillExcelSheet() {

    for (int i = 0; i < recordMapList.size(); i++) {
      Map<String, List<Map<String, String>>> recordMap = recordMapList.get(i);
      this.recordMap = recordMap;
      if (this.recordMap.containsKey("rows")) {
        this.record = recordMap.get("rows");
      }
      if (this.record == null) {
        fillExcelSheet(i, recordMap.size());
        break;
      }
      fillExcelSheet(i, record.size());
    }

    // On the Excel path a "QRC:" cell becomes a QR picture; the PDF path draws its own image.
    for (Row row : xlsxUtil.getSheet()) {
      for (Cell cell : row) {
        String str = xlsxUtil.getCellValue(cell);
        if (str.startsWith("QRC:")) {
          // Blanking first removes the placeholder text under the picture; drawQrCode writes the
          // text back only if encoding or drawing fails.
          cell.setBlank();
          drawQrCode(cell, str.substring(4));
        }
      }
    }
  }

  /**
   * Fills one page window: plain cells get header values, and each detail row is replaced by
   * copies filled from records pageNo*records up to (pageNo+1)*records - 1. Rows are inserted and
   * removed in place, so the loop bound is refreshed after each detail block.
   */
  public void fillExcelSheet(int pageNo, int records) {

    int rows = xlsxUtil.getMaxRowNum();

    for (int i = 0; i <= rows; i++) {
      Row row = xlsxUtil.getRow(i);
      if (row == null)
        continue;

      boolean isDetail = false;
      for (int j = 0; j < row.getLastCellNum(); j++) {
        Cell cell = row.getCell(j);
        if (cell == null)
          continue;

        String str = xlsxUtil.getCellValue(cell);

        // Only a "$" after the first character marks a detail row; a "$" at position 0 is treated
        // as plain text. The key is the text between "$" and the first "." after it, so a "." must
        // follow the "$" or substring fails.
        if (str.indexOf("$") > 0) {
          if (pageHeader == 1) {
            pageHeader = i;
          }
          isDetail = true;
          // E.g. "{$items.price}" gives key "items", and "{$.price}" gives an empty key, which
          // stands for "rows".
          String rowsKey = str.substring(str.indexOf("$") + 1, str.indexOf(".", str.indexOf("$")));
          if ("".equals(rowsKey)) {
            rowsKey = "rows";
          }
          // A missing list becomes an empty one, so the row yields only padding. The cell loop
          // stops at the marker; the cells right of it are filled later from the copied template
          // row.
          if (recordMap.containsKey(rowsKey)) {
            record = recordMap.get(rowsKey);
            parseUtil.setRecord(record);
            break;
          } else {
            record = new ArrayList<>();
            parseUtil.setRecord(record);
            break;
          }
		  
        } else {
          cell.setCellValue(putCellValue(str, null));
        }

      }// end for cell

      if (isDetail) {

        // E.g. records 10, pageNo 1 and 14 records fill rows for records 10 to 13, then padding
        // adds 6 blank rows for 14 to 19.
        int firstRow = records * pageNo;
        int lastRow = records * (pageNo + 1);

        // With more than one key the window width is the chosen list's own size, so page 0 takes
        // the whole list.
        if (recordMap.keySet().size() > 1)
        {
          firstRow = record.size() * pageNo;
          lastRow = record.size() * (pageNo + 1);
        }

        int n = 0;
        for (int r = firstRow; r < record.size() && r < lastRow; r++) {
          addExcelRow(i + n, rowScope, record.get(r));
          n = n + rowScope;
        }

        // 是否填充空行
        if (padding) {
          // Counting starts at the list length, not at firstRow; blank rows keep template styles
          // but get no values because data is null.
          for (int r = record.size(); r < lastRow; r++) {
            addExcelRow(i + n, rowScope, null);
            n = n + rowScope;
          }
        }

        // The inserts pushed the template block down to i + n; it is removed here, and the next
        // pass starts at row i + n - rowScope + 1, which for rowScope 1 is the first row after the
        // inserted block.
        xlsxUtil.removeExcelRow(i + n, rowScope);
        i = i + n - rowScope;
        rows = xlsxUtil.getMaxRowNum();
      } // end if

    } // end for row

  }

  /**
   * Builds a cell showing the image loaded from the given URL; any failure prints the stack trace
   * and returns null.
   */
  public static PdfPCell getCellImage(String value, Font font, int v_align,
                                      int h_align) {
    try {
      PdfPCell cell = new PdfPCell();
      cell.setVerticalAlignment(v_align);
      cell.setHorizontalAlignment(h_align);
      Image image = Image.getInstance(new URL(value));
      cell.setImage(image);
      return cell;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Opens rows new sheet rows at startRow, each cloned from the template row that the shift moves
   * to rows places below it, and fills them when data is not null. Callers advance startRow by
   * rowScope per call, so the template stays just below the inserted rows.
   */
  private void addExcelRow(int startRow, int rows, Map<String, String> data) {

    // The shift range runs past the last row so every row from startRow down moves.
    int endRow = xlsxUtil.getMaxRowNum() + rows;
    xlsxUtil.shiftRows(startRow, endRow, rows);

    for (int i = 0; i < rows; i++) {
      int curRow = startRow + i; // 当前行
      int oriRow = curRow + rows; // 原始行

      xlsxUtil.cloneBlankRow(curRow, oriRow);

      // 赋值对应data的值
      if (data != null) {
        putRowValue(curRow, oriRow, data);
      }
    }
  }

  /*
   * 根据原始的record给定数据填充给当前行
   */
  private void putRowValue(int curRow, int oriRow, Map<String, String> data) {
    Row insertRow = xlsxUtil.getRow(curRow);
    Row originRow = xlsxUtil.getRow(oriRow);

    // A cell is created at every position before the null check, so positions with no template
    // cell still exist in the new row but stay empty.
    for (int j = 0; j < originRow.getLastCellNum(); j++) {
      Cell cellInsert = insertRow.createCell(j);
      Cell cellSource = originRow.getCell(j);

      if (cellSource == null) {
        continue;
      }

      // copy style of cell and field value
      CellStyle cellStyle = cellSource.getCellStyle();
      if (cellStyle != null) {
        cellInsert.setCellStyle(cellStyle);
      }

      String str = xlsxUtil.getCellValue(cellSource);
      String val = "";

      // Detail placeholders are resolved from the record; an empty map, as added by filling,
      // leaves the cell blank. Other cells get header values.
      if (str.indexOf("$") > 0) {
        if (!data.isEmpty()) {
          val = putCellValue(str, data);
        }
      } else {
        val = putCellValue(str,null);
      }
      cellInsert.setCellValue(val);
    } // end for j
  }

  void drawQrCode(Cell cell, String content) {
      try {
          byte[] imgByte = QrCodeUtil.encode(content);
          xlsxUtil.drawImage(cell, imgByte);
      } catch (Exception e) {
          e.printStackTrace();
          cell.setCellValue(content);
      }
  }

  /**
   * Replaces each {...} placeholder and keeps the text between them. Without rowMap the first
   * dotted part is the key, looked up in headMap and then the first record; with rowMap the second
   * part is the key, looked up in rowMap and then headMap. An unknown key, or an empty record list
   * on the header path, cuts the result off at the text built so far. E.g. "Total {sum} units"
   * with sum 5 in headMap gives "Total " + parse(5, ["sum"], 1) + " units".
   */
  private String putCellValue(String str, Map<String, String> rowMap) {
    StringBuffer sb = new StringBuffer();
    String[] arr = str.split("\\{");
    sb.append(arr[0]);
    for (int i = 1; i < arr.length; i++) {
      // Only the piece right after the first closing brace is kept as trailing text.
      String[] field = arr[i].split("\\}");
      String[] keys = field[0].split("\\.");
      Object val = null;
      int num = 1;
      if (rowMap == null) {
        if (record == null || record.size() == 0) {
          return sb.toString();
        }
        if (headMap.containsKey(keys[0])) {
          val = headMap.get(keys[0]);
        } else if (record.get(0).containsKey(keys[0])){
          val = record.get(0).get(keys[0]);
        } else {
          return sb.toString();
        }
      } else {
        if (rowMap.containsKey(keys[1])) {
          val = rowMap.get(keys[1]);
        } else if (headMap.containsKey(keys[1])){
          val = headMap.get(keys[1]);
        } else {
          return sb.toString();
		}
		num = 2;
      }
      sb.append(parseUtil.parse(val, keys, num));
      if (field.length > 1) {
        sb.append(field[1]);
      }
    }
    return sb.toString();
  }

  public void writeExcel(String file) {
    xlsxUtil.writeExcel(file);
  }

  public void writeExcel(OutputStream out) throws IOException {
    xlsxUtil.writeExcel(out);
  }

  /**
   * Uses the margins set by setPageSpec, which default to 0.
   */
  public void writePdf(OutputStream out) throws DocumentException {
    writePdf(out, marginLeft, marginRight, marginTop, marginBottom);
  }

  /**
   * Builds pages of pageWidth by pageHeight, turns every entry of recordMapList into tables and
   * adds each one followed by a page break; it rewrites the shared fields along the way and is
   * synchronized on the instance.
   */
  public synchronized void writePdf(OutputStream out, float left, float right, float top, float bottom)
      throws DocumentException {

    Rectangle pageSize = new Rectangle(pageWidth, pageHeight);
    if (rotating) {
      pageSize = pageSize.rotate();
    }
    Document doc = new Document(pageSize, left, right, top, bottom);

    // 把Document与OutputStream进行关联,并将Document信息写到该响应  
    PdfWriter writer = PdfWriter.getInstance(doc, out);
    if (pageNumber) {
      setFooter(writer, pageSize);
    }
    doc.open();

    List<PdfPTable> pdfTables = new ArrayList<>();

    for (Map<String, List<Map<String, String>>> recordMap : recordMapList) {
      this.recordMap = recordMap;

      // Unlike the Excel path, each entry's own "rows" list is used; a missing one becomes empty,
      // which still yields one page, blank when filling is on.
      record = recordMap.get("rows");
      if (record == null) {
        record = new ArrayList<>();
      }

      pdfTables.addAll(this.multiPdfTables());
    }

    for (PdfPTable table : pdfTables) {
      doc.add(table);
      doc.newPage();
    }

    doc.close();
    writer.flush();
    writer.close();

  }

  /**
   * Converts the filled sheet to a table with one PDF column per sheet column and one PDF row per
   * sheet row, keeping each row's height.
   */
  public PdfPTable onePdfTable(Sheet sheet) throws DocumentException {

    // Rows run to two past the last row index and columns to the last column; absent rows are
    // emitted as full-width blank rows of the default height.
    int maxRow = sheet.getLastRowNum() + 2;
    int maxCol = xlsxUtil.getMaxColNum(maxRow) + 1;
    LOG.debug("-> rowNum=" + maxRow + ", colNum=" + maxCol);

    PdfPTable pdfTable = new PdfPTable(maxCol);
    pdfTable.setTotalWidth(xlsxUtil.getColWidth(maxCol));
    if (recordMap.keySet().size() == 1) {
      pdfTable.setHeaderRows(pageHeader);
    }

    // Indices of merged regions already emitted; other cells inside them add nothing, so the spans
    // keep the table aligned. E.g. a region over rows 2-3 and columns 0-1 is added at (2,0) with
    // rowspan 2 and colspan 2.
    List<Integer> regions = new ArrayList<>();
    for (int i = 0; i <= maxRow; i++) {
      Row row = sheet.getRow(i);
      if (row == null) {
        addBlankRow(pdfTable, ROW_HEIGHT);
		continue;
      }

      float height = row.getHeightInPoints();

      for (int j = 0; j < maxCol; j++) {

        Cell cell = row.getCell(j);

        if (cell != null) {// 当前单元格不为空

          boolean mergedCell = false;
          // Only existing cells are checked against merged regions; a missing cell becomes a
          // borderless blank.
          for (int n = 0; n < sheet.getNumMergedRegions(); n++) {
            CellRangeAddress region = sheet.getMergedRegion(n);
            if (region.isInRange(i, j)) {
              mergedCell = true;
              if (!regions.contains(n)) {

                pdfTable.addCell(mergedPdfCell(cell, height, region));
                regions.add(n);
                LOG.debug("->mergedCell... {" + i + "," + j + "}");
                break;
              }
            }
          }
          if (!mergedCell) {
            pdfTable.addCell(newNormalCell(cell, height));
          }
        } else {
          pdfTable.addCell(newBlankCell(height));
        }

      } // end for

    }

    return pdfTable;
  }

  /**
   * Splits record into pages and returns one filled table per page. E.g. pageRows 10, rowScope 1
   * and 25 records give 3 pages; with filling on, 5 empty maps are appended so the list holds 30.
   */
  public List<PdfPTable> multiPdfTables() throws DocumentException {

    int pages = 1;
    // The 9999 replacement persists in the field for later calls.
    if (this.pageRows == 0) {
      this.pageRows = 9999;
    } else {
      
      int rowNum = record.size() * rowScope;
	  pages = rowNum / pageRows;
      pages = rowNum % pageRows > 0? pages+1: pages;
      if (pages == 0) {
        pages = 1;
      }

      if (this.filling) {
        rowNum = pages * pageRows / rowScope;
        for (int i = record.size(); i < rowNum; i++) {
          record.add(new HashMap());
        }
      } // end if
    } // end else

    List<PdfPTable> tables = new ArrayList<>();
    for (int p = 0; p < pages; p++) {

      // pageNo is 1-based and pageSize is the page count, both available to header placeholders.
      this.headMap.put("pageNo", p + 1);
      this.headMap.put("pageSize", pages);

      int count = this.recordMap.keySet().size();
      String templ = this.templFile;
      // When the key count of recordMap is not a multiple of pageSplit, a variant template is
      // chosen by inserting "-remainder" before the last dot; e.g. count 3, pageSplit 2 turns
      // "a.xlsx" into "a-1.xlsx".
      if (templ != null && count % pageSplit != 0) {
	    templ = templ.replaceFirst("\\.(?=[^.]*$)", "-" + count % pageSplit + ".");
      }
      // The template is reloaded for every page because fillExcelSheet shifts, clones and removes
      // rows in place, so a filled sheet cannot be reused; one read from a stream reloads its bytes.
      if (templ != null) {
        this.xlsxUtil = new XlsxUtil(templ);
      }
      xlsxUtil.initWorkbook();

      // Each page window holds pageRows / rowScope records.
      fillExcelSheet(p, this.pageRows / rowScope);

      PdfPTable pdfTable = this.onePdfTable(xlsxUtil.getSheet());
      tables.add(pdfTable);
    }
    return tables;
  }

  /**
   * Page numbers come from a HeaderFooter page event; the art box is set to the whole page.
   */
  private void setFooter(PdfWriter writer, Rectangle pageSize) {
    HeaderFooter headerFooter = new HeaderFooter();
    writer.setBoxSize("art", pageSize);
    writer.setPageEvent(headerFooter);
  }

  /**
   * Spans every column, standing in for a sheet row that does not exist.
   */
  private void addBlankRow(PdfPTable pdfTable, float height) {
    PdfPCell pdfCell = newBlankCell(height);
    pdfCell.setColspan(pdfTable.getNumberOfColumns());
    pdfTable.addCell(pdfCell);
  }

  private PdfPCell newBlankCell(float height) {
    PdfPCell pdfCell = new PdfPCell();
    pdfCell.setBorder(PdfPCell.NO_BORDER);
    pdfCell.setFixedHeight(height);
    return pdfCell;
  }

  /**
   * Builds a PDF cell with the font, alignment, border and colours StyleUtil derives from the
   * sheet cell's style. Text containing "image:" loads the configured image URL plus the text
   * after its first six characters, "QRC:" gives a QR image of the text after its first four, and
   * other text becomes a paragraph at least the row height tall. A failed image or QR load leaves
   * the cell empty.
   */
  private PdfPCell newNormalCell(Cell cell, float height) {
    StyleUtil sUtil = new StyleUtil(xlsxUtil.getWorkbook(), cell);
    Font font = sUtil.getPdfFont();

    String str = xlsxUtil.getCellValue(cell);
    PdfPCell pdfCell = null;
    if (str.contains("image:")) {
      pdfCell = new PdfPCell();
      try {
        String url = ConfUtil.appCore() + ConfUtil.getConf("image.url");
        url = url + str.substring(6);
        Image image = Image.getInstance(new URL(url));
        LOG.info("url:{}" + url);
        pdfCell.setImage(image);
        pdfCell.setFixedHeight(height);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (str.contains("QRC:")) {
      pdfCell = new PdfPCell();
      try {
        String content = str.substring(4);
        System.out.println("----------------------------------");
        System.out.println("----------------------------------"+content);
        byte[] bytes = QrCodeUtil.encode(content);
        pdfCell.setImage(Image.getInstance(bytes));
        pdfCell.setFixedHeight(height);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Paragraph paragraph = new Paragraph(str, font);
      pdfCell = new PdfPCell(paragraph);
      pdfCell.setMinimumHeight(height);
    }

    pdfCell.setHorizontalAlignment(sUtil.getPdfHAlign()); // 水平对齐
    pdfCell.setVerticalAlignment(sUtil.getPdfVAlign()); // 垂直对齐
    pdfCell.setBorder(sUtil.getPdfBorder());
    sUtil.setCellRGBA(pdfCell);

    sUtil.setLeftRGBA(pdfCell);
    sUtil.setRightRGBA(pdfCell);
    sUtil.setTopRGBA(pdfCell);
    sUtil.setBottomRGBA(pdfCell);
    return pdfCell;
  }

  private PdfPCell mergedPdfCell(Cell cell, float height, CellRangeAddress range) {
    PdfPCell pdfCell = newNormalCell(cell, height);
    // Spans are inclusive counts: rows 2 to 3 give a rowspan of 2.
    int rowSpan = range.getLastRow() - range.getFirstRow() + 1;
    int colSpan = range.getLastColumn() - range.getFirstColumn() + 1;
    pdfCell.setRowspan(rowSpan);
    pdfCell.setColspan(colSpan);
    return pdfCell;
  }

  public void setRecordMapList(List<Map<String, List<Map<String, String>>>> recordMapList) {
    this.recordMapList = recordMapList;
  }

  /**
   * Rounds pageRows down to a multiple of rowScope, e.g. 25 with scope 2 gives 24; rowScope must
   * not be 0.
   */
  public void setPageRows(int pageRows, int rowScope) {
    this.pageRows = pageRows / rowScope * rowScope;
    this.rowScope = rowScope;
  }

  public void setHeadMap(Map<String, Object> head) {
    this.headMap = head;
  }

  public void setRecord(List<Map<String, String>> record) {
    this.record = record;
  }

  public void setRotating(boolean rotating) {
    this.rotating = rotating;
  }

  public void setFilling(boolean filling) {
    this.filling = filling;
  }

  public void setPadding(boolean padding) {
    this.padding = padding;
  }

  public void setPageWidth(float pageWidth) {
    // Page size setters take millimetres and store points; 210 mm becomes about 595 pt, as do the
    // defaults.
    this.pageWidth = pageWidth * CARDINAL;
  }

  public void setPageHeight(float pageHeight) {
    this.pageHeight = pageHeight * CARDINAL;
  }

  public void setPageSplit(int pageSplit) {
    this.pageSplit = pageSplit;
  }

  public void setPageNumber(boolean pageNumber) {
    this.pageNumber = pageNumber;
  }

  /**
   * Every numeric key must be present and parsable or the parse throws; flags are true only for
   * "1", and row count and scope must fit in a short.
   */
  public void setPageSpec(Map<String, String> templMap) {

    this.setPageWidth(Float.parseFloat(templMap.get("templWidth")));
    this.setPageHeight(Float.parseFloat(templMap.get("templHeight")));
    this.setPageSplit(Integer.parseInt(templMap.get("templSplit")));
    this.setRotating("1".equals(templMap.get("templRotate")));
    this.setPadding("1".equals(templMap.get("templPadding")));
    this.setFilling("1".equals(templMap.get("templFilling")));
    this.setPageNumber("1".equals(templMap.get("templPage")));

    this.marginLeft = Float.parseFloat(templMap.get("templLeft"));
    this.marginRight = Float.parseFloat(templMap.get("templRight"));
    this.marginTop = Float.parseFloat(templMap.get("templTop"));
    this.marginBottom = Float.parseFloat(templMap.get("templBottom"));
    int pageRows = Short.parseShort(templMap.get("templRowNum"));
    int rowScope = Short.parseShort(templMap.get("templScope"));

    this.setPageRows(pageRows, rowScope);
  }

}
