/*
 * Fills spreadsheet templates with request data and returns the result as a PDF or xlsx stream,
 * and also handles template upload, template download and the TEMPL record operations. The
 * rendering paths (doPrintPdf, doDownLoadPdf) start with getParams, load the template record
 * through xcellDao for the current user, and may pull data as JSON from the template's host.
 * getRecordMapList then turns that data into row lists, and XcellUtil renders them. When
 * Config.isUseOss() is true, template files come through aliOssSvc, and the local copy under
 * /temp/ is removed once output is written. The webapp root is cached in the static realPath on
 * the first getRealPath call and reused by every instance after that.
 */
package cn.ps1.xcell.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.XlsxUtil;
import cn.ps1.xcell.dao.XcellDao;
import cn.ps1.xcell.utils.Config;
import cn.ps1.xcell.utils.XcellUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

@Service
public class XcellService {

    private static Logger LOG= LoggerFactory.getLogger(XcellService.class);
    /**
     * Header name shared by the inline PDF response, the xlsx attachment and the template
     * download.
     */
    private static final String CONT_DISP="Content-Disposition";
    /**
     * A path containing this marker is treated as a webapp file rather than an OSS object, in
     * printPdf and downTempl.
     */
    private static final String WEB_INF="/WEB-INF";
    /**
     * Root that downTempl requires webapp template files to resolve under.
     */
    private static final String SYS_TEMPL=WEB_INF+"/templ";
    /**
     * Static and set only once, from the servlet context of the first request that reaches
     * getRealPath, so every later request reuses that root.
     */
    private static String realPath=null;

    @Autowired
    AolaiService aolai;
    @Autowired
    HttpsService https;
    @Autowired
    UtilsService utils;
    @Autowired
    QuotaService quota;
    @Autowired
    XcellDao xcellDao;


    @Autowired
    private AliOssService aliOssSvc;

    /**
     * The JSON body is returned with the TEMPL table name and its alias added. Callers pass this
     * same map on as head, so these two keys also reach XcellUtil.
     */
    private Map<String,Object> getParams(HttpServletRequest req){
        Map<String,Object>params= utils.jsonParams(req);
        params.put("alias",aolai.setAlias("TEMPL",null));
        params.put("table","TEMPL");
        return params;
    }
    /**
     * Throws FailedException when no template matches, so doPrintPdf and doDownLoadPdf can read
     * templ without checking for null.
     */
    Map<String,String>getTemplInfo(Map<String,Object>head, HttpServletRequest req){
        Map<String,String>user=utils.userSelf();
        Map<String,String>templ=xcellDao.getTemplInfo(head,user);
        if(utils.isEmpty(templ)) {
            throw new FailedException();
        }
        return templ;
    }

    /**
     * type picks the output: "Excel" streams an xlsx attachment and "Pdf" streams an inline PDF.
     * Any other value still loads the template and data but writes nothing to the response.
     */
    public void doPrintPdf( HttpServletRequest req, HttpServletResponse resp,String type) {
        Map<String,Object> head=getParams(req);
        Map<String,String> templ=getTemplInfo(head,req);
        Map<String,Object>result=new HashMap<>();

        if(!head.containsKey("templDown") && !utils.isEmpty(templ.get("templHost"))) {
            String url=templ.get("templHost")+head.get("templUri");
            LOG.info("doPrintPdf...{}",url);
            result=utils.json2Map(https.forward(url));
            LOG.info("doPrintPdf...{}",result);
        }
        List<Map<String, List<Map<String, String>>>> recordMapList = getRecordMapList(result, head);
        // This is set after getRecordMapList, so it overrides any templName that a map-shaped info
        // value merged into head.
        head.put("templName", templ.get("templName"));

        if ("Excel".equals(type)) {
            exportExcel(req, resp, templ, head, recordMapList);
        } else if ("Pdf".equals(type)) {
            printPdf(req, resp, templ, head, recordMapList);
        }

    }

    /**
     * Every entry produced has at most one key, "rows". A failed result or missing info gives one
     * empty rows list, and an info value that is neither a collection nor a map gives an empty
     * list. For example, info [{a:[r1,r2]},{b:[r3]}] becomes [{rows:[r1,r2]},{rows:[r3]}]. Info
     * {list:[r1], hdr:{no:"7"}} becomes [{rows:[r1]}] and also sets head.no to "7".
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, List<Map<String, String>>>> getRecordMapList(Map<String, Object> result,
                                                                                 Map<String, Object> head) {
        List<Map<String, List<Map<String, String>>>> recordMapList = new ArrayList<Map<String, List<Map<String, String>>>>();
        Map<String, List<Map<String, String>>> recordMap = new HashMap<String, List<Map<String, String>>>();
        Object obj = result.get("info");
        if (utils.isSuccess(result) && obj != null) {
            if (obj instanceof Collection) {
                List<Map<String, Object>> list = utils.obj2List(obj);
                // An empty collection still produces one entry, so the template renders once with
                // no rows.
                if (list.isEmpty()) {
                    recordMap.put("rows", new ArrayList<Map<String, String>>());
                    recordMapList.add(recordMap);
                    return recordMapList;
                }
                Map<String, Object> one = list.get(0);
                // Only the first value of the first element, in its map's iteration order, decides
                // between nested and flat lists. An empty first element makes next() throw
                // NoSuchElementException.
                Object o = one.get(one.keySet().iterator().next());
                if (o instanceof Collection) {
                    for (Map<String, Object> map : list) {
                        recordMap = new HashMap<String, List<Map<String, String>>>();
                        // If an element holds several collections, the last one iterated wins. An
                        // element with no collection adds a map without rows.
                        for (Object v : map.values()) {
                            if (v instanceof Collection) {
                                recordMap.put("rows", utils.obj2List(v));
                            }
                        }
                        recordMapList.add(recordMap);
                    }
                } else {
                    // Flat case: the whole info list becomes a single rows list.
                    recordMap.put("rows", utils.obj2List(obj));
                    recordMapList.add(recordMap);
                }
            } else if (obj instanceof Map) {
                Map<String, Object> map = utils.obj2Map(obj);
                // Collections become rows, with the last one iterated winning. Nested maps are
                // merged key by key into head, overwriting request values with the same key.
                for (Object v : map.values()) {
                    if (v instanceof Collection) {
                        recordMap.put("rows", utils.obj2List(v));
                        continue;
                    }
                    if (v instanceof Map) {
                        Map<String, Object> tmp = utils.obj2Map(v);
                        for (Map.Entry<String, Object> e : tmp.entrySet())
                            head.put(e.getKey(), e.getValue());
                    }
                }
                recordMapList.add(recordMap);
            }
        } else {
            recordMap.put("rows", new ArrayList<Map<String, String>>());
            recordMapList.add(recordMap);
        }
        return recordMapList;
    }

    /**
     * Exceptions are only logged. Headers may already be set by then, so the client can receive a
     * PDF header with a partial or empty body.
     */
    private void writePdf2Resp(XcellUtil xcell, String fileName, HttpServletResponse resp)  {
        String file = pdfFileName(fileName);

        // 文件名字中文被编码
        resp.setContentType("application/pdf;charset=UTF-8");
        resp.setHeader(CONT_DISP, "inline;filename=" + file);
        try(OutputStream out = resp.getOutputStream();){
            xcell.writePdf(out);
            out.flush();
        }catch (Exception e) {
            LOG.error("writePdf2Resp...{}",e.getMessage());
        }

    }

    /**
     * The UTF-8 bytes are reinterpreted as ISO-8859-1, giving one char per byte, so a non-ASCII
     * name survives a header written as ISO-8859-1. "报表" (6 UTF-8 bytes) becomes a 6-char string,
     * then ".pdf" is added. writePdf2File and downLoadPdf apply the same transform, so the written
     * and returned paths agree.
     */
    private String pdfFileName(String fileName) {
        String file=fileName+".pdf";
        file = new String(file.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        return file;
    }

    /**
     * fileName must contain a directory part: getParentFile() returns null for a bare name, and
     * exists() would then throw. A failed mkdirs shows up only as the logged FileOutputStream
     * error.
     */
    private void writePdf2File(XcellUtil xcell, String fileName) {
        File templFile=new File(pdfFileName(fileName));
        //判断文件父目录是否存在
        File parentDir=templFile.getParentFile();
        if(!parentDir.exists()){
            // 创建此抽象路径名指定的目录,包括所有必需但不存在的父目录。
            parentDir.mkdirs();
        }
        try(OutputStream out = new FileOutputStream(templFile);){
            xcell.writePdf(out);
            out.flush();
        }catch (Exception e) {
            LOG.error("writePdf2File...{}",e.getMessage());
        }

    }

    private void printPdf(HttpServletRequest req, HttpServletResponse resp, Map<String, String> templ,
                                    Map<String, Object> head, List<Map<String, List<Map<String, String>>>> recordMapList)
    {

        // Request values for rotation and page override those in the template record, and must be
        // in templ before setPageSpec reads it.
        if (!utils.isEmpty(head.get("templRotate"))) {
            templ.put("templRotate", String.valueOf(head.get("templRotate")));
        }
        if (!utils.isEmpty(head.get("templPage"))) {
            templ.put("templPage", String.valueOf(head.get("templPage")));
        }

        LOG.debug("> doPrintPdf... templ={}", templ);
        LOG.debug("> doPrintPdf... head={}", head);
        String templFile = templ.get("templFile");
        String file = Config.templ(templFile);

        // With OSS, a path without /WEB-INF is fetched from the bucket to /temp/ + templFile. A
        // /WEB-INF path is resolved against the webapp root instead. The deleteTempFile call there
        // removes only a /temp/ copy if one exists.
        if (Config.isUseOss()) {
            if (!templFile.contains(WEB_INF)) {
                file = aliOssSvc.getObject(templFile, "/temp/" + templFile);
            } else {
                file = getRealPath(req, templFile);
                deleteTempFile(templFile, file);
            }
        }
        XcellUtil xcell = new XcellUtil(file, head, recordMapList);
        xcell.setPageSpec(templ);
        // templName plus a Digest.uuid8() value becomes the download name. The rendered content
        // does not depend on it.
        file = templ.get("templName") + Digest.uuid8();

        writePdf2Resp(xcell, file, resp);
        // Runs after the response is written, so the /temp/ copy is kept while writePdf reads the
        // template.
        if (Config.isUseOss()) {
            deleteTempFile(templFile, file);
        }
    }
    /**
     * The path is always /temp/ + templFile, matching the local target given to
     * aliOssSvc.getObject. The file argument is used only in log messages, and a failed delete is
     * only logged.
     */
    private void deleteTempFile(String templFile, String file){
        File tempFile = new File("/temp/" + templFile);
        if (tempFile.exists()) {
            // 删除临时文件.
            if (tempFile.delete()) {
                LOG.debug(">printPdf...Delete temporary files,{}", file);
            } else {
                LOG.debug(">printPdf...File cannot be deleted,{}", file);
            }
        } else {
            LOG.debug(">printPdf...File not found,{}", file);
        }
    }

    /**
     * Unlike printPdf, the OSS source is chosen by templOwner: "9" reads from the webapp root, and
     * any other owner fetches from the bucket. Headers are set before fillExcelSheet, so if
     * filling throws, the client gets the headers with whatever was written. The error is only
     * logged.
     */
    private void exportExcel(HttpServletRequest req, HttpServletResponse resp, Map<String, String> templ,
                                       Map<String, Object> head, List<Map<String, List<Map<String, String>>>> recordMapList)
    {
        try(OutputStream out = resp.getOutputStream();) {
            LOG.debug("-> exportExcel... templ={}", templ);
            LOG.debug("-> exportExcel... head={}", head);
            String templFile = templ.get("templFile");
            String file = Config.templ(templFile);
            if (Config.isUseOss()) {
                if (!"9".equals(templ.get("templOwner"))) {
                    file = aliOssSvc.getObject(templFile, "/temp/" + templFile);
                } else {
                    file = getRealPath(req, templFile);
                }
            }

            XcellUtil excel = new XcellUtil(file, head, recordMapList);
            file = templ.get("templName") + Digest.uuid8() +".xlsx";

            // Same byte reinterpretation as pdfFileName, so a non-ASCII template name reaches the
            // Content-Disposition header byte for byte.
            file = new String(file.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            resp.setContentType("application/vnd.ms-excel");
            resp.setHeader(CONT_DISP, "attachment;filename=" + file);
            excel.fillExcelSheet();
            excel.writeExcel(out);
            out.flush();
            // Cleanup uses the same owner test as the fetch, so only bucket copies are removed.
            if (Config.isUseOss() && !"9".equals(templ.get("templOwner"))) {
                deleteTempFile(templFile, file);
            }
        } catch (Exception e) {
            LOG.error("exportExcel...{}",e.getMessage());
        }

    }

    /**
     * startRow and header go straight to XlsxUtil.getDataByRow. Any failure returns an empty list,
     * the same as an empty sheet, and the stream is closed in finally whether or not reading
     * succeeded.
     */
    public List<Map<String, String>> readExcelData(MultipartFile file, int startRow,
                                                         Map<String, Integer> header)
    {
        InputStream inp = null;
        try {
            inp = file.getInputStream();
            XlsxUtil xlsx = new XlsxUtil();
            xlsx.initWorkbook(inp);
            return xlsx.getDataByRow(startRow, header);
        } catch (Exception e) {
            LOG.error("readExcelData...{}",e.getMessage());
        } finally {
            utils.close(inp);
        }

        return new ArrayList<Map<String, String>>();
    }

    /**
     * Prepares data as doPrintPdf does but writes nothing to the response. The PDF goes to disk,
     * is uploaded through quota.uploadFile, and that upload's result is returned as a map. Any
     * type other than "Pdf" returns an empty map.
     */
    public Object doDownLoadPdf( HttpServletRequest req, HttpServletResponse resp,String type){
        Map<String,Object> head=getParams(req);
        Map<String,String> templ=getTemplInfo(head,req);
        Map<String,Object>result=new HashMap<>();

        if(!head.containsKey("templDown") && !utils.isEmpty(templ.get("templHost"))) {
            String url=templ.get("templHost")+head.get("templUri");
            LOG.info("url={}",url);
            result=utils.json2Map(https.forward(url));
        }

        List<Map<String, List<Map<String, String>>>> recordMapList = getRecordMapList(result, head);
        head.put("templName", templ.get("templName"));

        String file=null;
        Map<String,Object> map = new HashMap<>();

        //生成本地PDF文件
        if ("Pdf".equals(type)) {
            file= downLoadPdf(resp, templ, head, recordMapList);
        }
        // Only when a file was produced. The local PDF is deleted after the upload, and the delete
        // result is not checked.
        if(!utils.isEmpty(file)){
            //上传文件,返回pdf文件的信息.
            map=utils.obj2Map(quota.uploadFile(req,getMulFileByPath(file)));
            // 上传后删除本地生成的PDF文件
            new File(file).delete();
        }

        return map;
    }

    /**
     * Wraps a file on disk as a MultipartFile so it can go through the same upload path as a
     * browser upload.
     */
    private static MultipartFile getMulFileByPath(String filePath) {
        return new CommonsMultipartFile(createFileItem(filePath));
    }

    /**
     * The upload name is "MyFileName" plus the path's extension, so "/x/rep.pdf" becomes
     * "MyFileName.pdf". The path must contain a dot, because lastIndexOf returns -1 otherwise and
     * substring(-1) throws. With a 16-byte threshold and a null repository, larger content goes to
     * a file in the default temp directory.
     */
    private static FileItem createFileItem(String filePath){
        FileItemFactory factory = new DiskFileItemFactory(16, null);
        String textFieldName = "textField";
        int num = filePath.lastIndexOf(".");
        String extFile = filePath.substring(num);

        FileItem item = factory.createItem(textFieldName, "text/plain", true,"MyFileName" + extFile);
        File newfile = new File(filePath);
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        try(FileInputStream fis = new FileInputStream(newfile);
            OutputStream os = item.getOutputStream();){
            // Copies in 8 KB chunks. A read error is logged and the item is returned with whatever
            // was copied.
            while ((bytesRead = fis.read(buffer)) != -1){
                os.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            LOG.error("createFileItem...{}",e.getMessage());
        }
        return item;
    }

    /**
     * With OSS on, the template is always fetched from the bucket, with no /WEB-INF check. The
     * output base is the xcell.tem setting plus templName plus a uuid8 value.
     */
    private String downLoadPdf( HttpServletResponse resp, Map<String, String> templ, Map<String, Object> head,
                                                                    List<Map<String, List<Map<String, String>>>> recordMapList)
    {

        if (!utils.isEmpty(head.get("templRotate"))) {
            templ.put("templRotate", String.valueOf(head.get("templRotate")));
        }
        if (!utils.isEmpty(head.get("templPage"))) {
            templ.put("templPage", String.valueOf(head.get("templPage")));
        }

        LOG.debug("> doPrintPdf... templ={}", templ);
        LOG.debug("> doPrintPdf... head={}", head);
        String templFile = templ.get("templFile");
        String file = Config.templ(templFile);

        if (Config.isUseOss()) {
            file = aliOssSvc.getObject(templFile, "/temp/" + templFile);
        }
        XcellUtil xcell = new XcellUtil(file, head, recordMapList);
        xcell.setPageSpec(templ);
        file = ConfUtil.getConf("xcell.tem")  + templ.get("templName") + Digest.uuid8();
        writePdf2File(xcell, file);
        if (Config.isUseOss()) {
            deleteTempFile(templFile, file);
        }
        // 返回实际写入的PDF文件路径
        return pdfFileName(file);
    }

    /**
     * Needs a templId and a non-empty file. The extension after the last dot must be xlsx in any
     * case: "Report.XLSX" passes, while ".xlsx" (dot at index 0) has no suffix. A failed extension
     * check returns plain false instead of a result map.
     */
    public Object uploadTemplFile(HttpServletRequest req, MultipartFile file) {
        Map<String, Object> params = utils.jsonParams(req);

        if (utils.isEmpty(params.get("templId")) || file == null || file.getSize() == 0) {
            return utils.invalidParams();
        }

        String origin = file.getOriginalFilename();

        String suffix = null;
        if (!utils.isEmpty(origin)) {
            int dot = origin.lastIndexOf(".");
            if (dot > 0) {
                suffix = origin.substring(dot + 1).toLowerCase();
            }
        }

        if (suffix == null || !"xlsx".equals(suffix)) {
            return false;
        }
        Map<String, Object> whr = new HashMap<String, Object>();
        whr.put("templId", params.get("templId"));
        // The existing record supplies templApp and templName in the OSS branch and templFile in
        // the local branch.
        Map<String, String> templMap = aolai.findOne("TEMPL", whr);

        try{

            // OSS: the file is stored as xcell.templ + userComp + "/" + userId_uuid8.xlsx, and an
            // XFILE row is added from the request params plus the xfile* fields. A new templId is
            // returned without writing the TEMPL record here.
            if (Config.isUseOss()) {
                Map<String, String> user = utils.userSelf();
                String realPath = ConfUtil.getConf("xcell.templ") + user.get("userComp") + "/";
                String fileName = user.get("userId") + "_" + Digest.uuid8() + "." + suffix;

                aliOssSvc.putObjectT(file.getInputStream(), realPath + fileName);

                templMap.put("templOwner", "8." + user.get("userComp"));
                templMap.put("templFile", realPath + fileName);
                templMap.put("templId", Digest.uuid8());

                params.put("xfileApp",templMap.get("templApp"));
                params.put("xfileUser", user.get("userId"));
                params.put("xfileComp", user.get("userComp"));
                params.put("xfileDate", utils.today("yyyyMMdd"));
                params.put("xfileId", user.get("userId") + "_" + Digest.uuid8());
                params.put("xfileType",suffix);
                params.put("xfileName",realPath + fileName);
                params.put("xfileOrigin",origin);

                aolai.addRecord("XFILE",params);

                Map<String, Object> res = new HashMap<String, Object>();
                res.put("templId", templMap.get("templId"));
                res.put("templName", templMap.get("templName"));
                res.put("templFile", templMap.get("templFile"));
                res.put("templOwner", templMap.get("templOwner"));
                return utils.success(res);
            } else {
                // 本地保存到模板记录的文件路径，须先有模板记录
                if (utils.isEmpty(templMap)) {
                    return utils.invalidParams();
                }
                // Local: the upload overwrites the file named by the existing record, under the
                // xcell.templ root. Its directory is created first if needed.
                String realPath = ConfUtil.getConf("xcell.templ") + templMap.get("templFile");

                File uploadPath = new File(realPath).getParentFile();
                // 判断上传文件的保存目录是否存在
                if (uploadPath.exists() || uploadPath.mkdirs()) {
                    file.transferTo(new File(realPath));
                } else {
                    return utils.result(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return utils.result(false);
        }
        return utils.success();
    }

    /**
     * Reads templFile and templName from the JSON body or, when that is empty, from query
     * parameters. Both must be present, since templName.getBytes and templFile.lastIndexOf run
     * unguarded. The suffix is taken from the stored path, not from templName.
     */
    @SuppressWarnings("resource")
    public Map<String, String> downTempl(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> map = utils.jsonParams(req);
        if(utils.isEmpty(map)) {
            map.put("templFile", req.getParameter("templFile"));
            map.put("templName", req.getParameter("templName"));
        }
        Map<String, String> params = utils.obj2Map(map);
        String tempFile = params.get("templFile");
        String origin = new String(params.get("templName").getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1);
        String suffix = null;
        int dot = tempFile.lastIndexOf(".");
        if (dot > 0) {
            suffix = tempFile.substring(dot + 1).toLowerCase();
        }
        try {
            if (Config.isUseOss()) {
                byte[] bytes = null;
                // 只能下载本公司的模板，或系统模板目录中的文件
                if(!"9".equals(params.get("templOwner"))&&!params.get("templFile").contains(WEB_INF)){
                    if (isWithinPath(ConfUtil.getConf("xcell.templ") + utils.userSelf().get("userComp"), tempFile)) {
                        bytes = aliOssSvc.getInpObjectT(tempFile);
                    }
                }else {
                    String filePath = getRealPath(req, params.get("templFile"));
                    if (isWithinPath(getRealPath(req, SYS_TEMPL), filePath)) {
                        bytes = getFileBytes(filePath);
                    }
                }
                if (bytes == null) {
                    // FailedException is not an IOException, so it escapes this method rather than
                    // being caught below.
                    throw new FailedException("fileNotExist");
                }
                String header = "attachment;filename=";
                String contentType = "application/octet-stream";


                // reset() clears any earlier headers and buffered output, so only the attachment
                // headers set here reach the client.
                resp.reset();
                resp.addHeader(CONT_DISP, header + origin + "." + suffix);
                resp.addIntHeader("Content-Length", bytes.length);
                resp.setContentType(contentType);

                BufferedOutputStream out=null;
                try {
                    out = new BufferedOutputStream(resp.getOutputStream());
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    utils.close(out);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return utils.result(true);
    }

    /**
     * Unlike the package-private overload, a missing id or missing record returns invalidParams
     * instead of throwing.
     */
    public Object getTemplInfo(HttpServletRequest req) {
        Map<String,Object> head=getParams(req);
        if(utils.isEmpty(head.get("templId"))){
            return utils.invalidParams();
        }
        LOG.info("getTemplInfo...{}",head);
        Map<String,String>user=utils.userSelf();
        Map<String,String>templMap=xcellDao.getTemplInfo(head,user);
        LOG.info("getTemplInfo...{}",templMap);
        if(utils.isEmpty(templMap)){
            return utils.invalidParams();
        }
        return utils.success(templMap);
    }

    public Object updateTemplInfo(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        if (utils.isEmpty(params) || utils.isEmpty(params.get("templId"))) {
            return utils.invalidParams();
        }
        Map<String, String> user = utils.userSelf();
        // The owner is always replaced with "8." plus the caller's company, whatever the request
        // sent.
        params.put("templOwner", "8." + user.get("userComp"));

        return aolai.addRecord("TEMPL",params,true);
    }

    public Object copyTemplInfo(HttpServletRequest req) {
        Map<String, Object> head = getParams(req);
        String pId = "templPid";
        if (utils.isEmpty(head.get(pId))) {
            return utils.invalidParams();
        }
        LOG.info("copyTemplInfo...{}", head);
        Map<String, String> user = utils.userSelf();
        Map<String, Object> par = new HashMap<String, Object>();
        // par keeps the requested templId before head's templId is replaced with the parent id for
        // the lookup.
        par.putAll(head);

        head.put("templId", par.get(pId));
        Map<String, String> pTemp = xcellDao.getTemplInfo(head, user);
        if (!pTemp.containsKey("templId")) {
            return utils.invalidParams();
        }
        Map<String, Object> tempAdd = new HashMap<String, Object>();
        tempAdd.putAll(pTemp);
        // The copy takes every field of the parent but the requested id. With templPid "A1" and
        // templId "B2", record A1 is read and added as B2. The "" + prefix turns a missing id into
        // "null".
        tempAdd.put("templId", "" + par.get("templId"));

        return aolai.addRecord("TEMPL", tempAdd, true);
    }

    public Object delTemplInfo(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        if (utils.isEmpty(params) || utils.isEmpty(params.get("templId"))) {
            return utils.invalidParams();
        }
        Map<String, String> user = utils.userSelf();

        // Comma-separated ids: "a,b" runs two deletes. Each uses all other request fields plus the
        // caller's company owner as conditions, and success is returned whatever the deletes
        // matched.
        String[] templIds = (params.get("templId") + "").split(",");

        Map<String, Object> par = new HashMap<String, Object>();
        par.putAll(params);
        par.put("templOwner", "8." + user.get("userComp"));
        for (String templId : templIds) {
            par.put("templId", templId);
            aolai.delete("TEMPL",par);
        }
        return utils.success();
    }

    /**
     * Joins the webapp root and path, then appending "" adds a trailing separator only if one is
     * missing. With root "/srv/app/", "/WEB-INF/templ" gives "/srv/app//WEB-INF/templ/". The
     * doubled slash disappears when File normalizes the path.
     */
    public String getRealPath(HttpServletRequest req, Object path){
        String basePath=appendPath(getRealPath(req),path);
        return appendPath(basePath,"");
    }

    public String getRealPath(HttpServletRequest request) {
        if(realPath==null){
            realPath = request.getSession().getServletContext().getRealPath("/");
        }
        return realPath;
    }

    /**
     * basePath must be non-empty, because charAt(-1) throws. A base ending in / or \ is joined
     * directly. Otherwise os.name picks the separator: "/a" + "b" gives "/a/b" outside Windows and
     * "/a\b" on Windows.
     */
    public String appendPath(String basePath,Object appendPath){

        char chr = basePath.charAt(basePath.length() - 1);
        if ((chr == '\\') || (chr == '/')) {
            basePath=basePath+appendPath;
        } else {
            String OS = System.getProperty("os.name").toLowerCase();
            if (OS.indexOf("windows") >= 0) {
                basePath=basePath+"\\"+appendPath;
            } else {
                basePath=basePath+"/"+appendPath;
            }
        }
        return basePath;
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. The separator-terminated
     * prefix keeps "/a/templ2" from matching base "/a/templ", and the base itself also counts as
     * inside.
     */
    private boolean isWithinPath(String basePath, String filePath) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Returns null when the path is missing, is not a regular file, or cannot be read, and
     * downTempl turns that null into fileNotExist. The whole file is held in memory.
     */
    public byte[] getFileBytes(String filePath) {
        byte[] bytes = null;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            try(FileInputStream fis = new FileInputStream(file);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();) {

                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }

                bytes = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

}
