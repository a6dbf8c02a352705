/*
 * Stores uploaded files on local disk or in an object store, records them in the XFILE table, and
 * enforces per-app and per-company space quotas kept in the SPACE table. An upload fills owner,
 * company, date and id through getJsonParams. checkQuota and checkSuffix then add size, space keys
 * and type to the same params map. saveAsFile inserts the record, writes the bytes, recomputes
 * free space and marks the id in Redis for a limited time. Download, preview and delete look up
 * the record by xfileId and rebuild the storage name from its stored fields. Config.isUseOss
 * chooses between disk and object store for saving, downloading, previewing and deleting.
 */
package cn.ps1.xcell.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.service.XfileService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.xcell.utils.Config;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class QuotaService {

	@Autowired
	private AolaiService aolai;
	@Autowired
	private UtilsService utils;
	@Autowired
	private XfileService xfile;
	@Autowired
	private AliOssService aliOssSvc;
	@Autowired
	RedisService redisSvc;

	private static final String NOT_FILE = "fileNotExist";
	private static final String GET_XFILE = "getXfileInfo";
	private static final String GET_QUOTA = "getQuotaInfo";
	private static final String[] SPACE_KEYS = { "spaceApp", "spaceComp" };

	/**
	 * Returns the request's JSON body; when it is empty, only the xfileId query parameter is used,
	 * so plain GET links can name a file.
	 */
	public Map<String, Object> getParams(HttpServletRequest req) {
		Map<String, Object> map = utils.jsonParams(req);
		if (utils.isEmpty(map)) {
			map.put("xfileId", req.getParameter("xfileId"));
		}
		return map;
	}

	public Object uploadFile(HttpServletRequest req, MultipartFile file) {
		// xfileId, xfileName, xfileSize, xfileType,
		// 自动填写：xfileUser, xfileComp
		Map<String, Object> params = getJsonParams(req);
		// Null and zero-byte uploads are rejected here, before any quota or type check.
		if (file == null || file.getSize() == 0) {
			return utils.invalidParams();
		}
		return uploadFile(params, file);
	}

	/**
	 * Owner and company come from the logged-in user and fall back to request fields; if neither
	 * gives a user, the id starts with "null_".
	 */
	private Map<String, Object> getJsonParams(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Map<String, String> user = utils.userSelf();
		Object userId = user.get("userId");
		Object userComp = user.get("userComp");
		// 无登录用户信息时，取请求参数中的用户
		userId = (userId == null) ? params.get("userId") : userId;
		userComp = (userComp == null) ? params.get("userComp") : userComp;
		// These overwrite any xfileUser, xfileComp or xfileId the client sent, so callers cannot
		// choose them.
		params.put("xfileUser", userId);
		params.put("xfileComp", userComp);
		params.put("xfileDate", utils.today("yyyyMMdd"));
		params.put("xfileId", userId + "_" + Digest.uuid8());
		return params;
	}

	/**
	 * Order matters: checkQuota puts xfileSize, spaceApp and spaceComp into params, and
	 * checkSuffix puts xfileType there; saveAsFile needs all of them.
	 */
	public Object uploadFile(Map<String, Object> params, MultipartFile file) {
		String info = checkQuota(params, file.getSize());
		if (info != null) {
			return utils.failed(info);
		}
		if (!checkSuffix(params, file.getOriginalFilename())) {
			return utils.failed("errorFileType");
		}
		return saveAsFile(params, file, null);
	}

	@SuppressWarnings("unchecked")
	private Object saveAsFile(Map<String, Object> params, MultipartFile file, String base64) {
		// The stored name is built from xfileId and the xfileType set by checkSuffix, and it
		// replaces the client's original name in the record.
		String fileName = makeFileName(params);
		params.put("xfileName", fileName);
		// The directory is app, then company, then date, under the configured root; if it can't be
		// created, a failure is returned before any record exists.
		String realPath = Config.filePath(getFilePath(params));
		File uploadPath = new File(realPath);
		if (!uploadPath.exists() && !uploadPath.mkdirs()) {
			return utils.result(false);
		}
		try {
			// 保存到数据库中
			Map<String, String> result = aolai.addRecord("XFILE", params);
			// The record is inserted before the bytes are written, so the IOException handler
			// below can delete it again.
			if (utils.isFailed(result)) {
				return result;
			}
			// A null base64 string marks the multipart path; otherwise the decoded text is what
			// gets stored.
			if (base64 == null) {
				if (Config.isUseOss()) {
					aliOssSvc.putObjectT(file.getInputStream(), fileName);
				} else {
					file.transferTo(new File(realPath + fileName));
				}
			} else {
				if (Config.isUseOss()) {
					byte[] imgByte = Digest.imgDecode(base64);
					aliOssSvc.putObjectT(new ByteArrayInputStream(imgByte), fileName);
				} else {
					Digest.imgDecode(base64, realPath + fileName);
				}
			}
			// Free space is recomputed only after the record exists, so the new file's size is
			// counted.
			updateQuotaFree(params);
			// 在redis中标记临时文件，过期后失效
			String xfileId = String.valueOf(params.get("xfileId"));
			Map<String, String> info = new HashMap<>();
            info.put("xfileName", fileName);
            info.put("xfileId", xfileId);
			// Key "f.<xfileId>" lets getTmpFile serve this file until the key expires; the expiry
			// defaults to 60 when unset.
			int tmpFileExp = ConfUtil.getInt("xcell.tmpFileExp", 60);
			redisSvc.set("f." + xfileId, "1", tmpFileExp);
			return utils.success(info);
		} catch (IOException e) {
			// 文件未保存，删除已保存的记录
			Map<String, Object> where = new HashMap<>();
			where.put("xfileId", params.get("xfileId"));
			// Storage failed, so the record inserted above is removed before rethrowing; free
			// space was not updated on this path.
			aolai.delete("XFILE", where);
			throw new RuntimeException(e);
		}
	}

	private String checkQuota(Map<String, Object> params, long fileSize) {
		// Integer division runs before Math.round, so sizes are truncated to whole KB: 2047 bytes
		// gives 1, and 1023 bytes gives 0.
		fileSize = Math.round(fileSize / 1024);
		params.put("xfileSize", fileSize);
		Map<String, Object> where = new HashMap<>();
		where.put(SPACE_KEYS[0], params.get("xfileApp"));
		where.put(SPACE_KEYS[1], params.get("xfileComp"));
		// The space keys are copied into params so updateQuotaFree can later find and update the
		// matching SPACE row.
		params.putAll(where);
		Map<String, String> result = getQuotaInfo(where);
		// With no quota row found, only the system-wide maximum file size applies.
		if (utils.isFailed(result)) {
			// 如果查询不到配额，则按系统最大值限制文件大小
			if (xfile.overSize(fileSize, Config.maxSize())) {
				return "fileTooLarge";
			}
			return null;
		}
		// 是否超过单个文件最大值
		if (xfile.overSize(fileSize, result.get("spaceSize"))) {
			return "fileTooLarge";
		}
		// 是否超过磁盘空间或剩余空间
		if (xfile.overSize(fileSize, result.get("spaceQuota")) || xfile.overSize(fileSize, result.get("spaceFree"))) {
			return "lowDiskSpace";
		}
		return null;
	}

	/**
	 * The suffix is the lowercased text after the last dot; a name with no dot, or whose only dot
	 * is its first character, yields none and is rejected.
	 */
	private boolean checkSuffix(Map<String, Object> params, String origin) {
		String suffix = null;
		if (!utils.isEmpty(origin)) {
			// 限定文件类型
			int dot = origin.lastIndexOf(".");
			if (dot > 0) {
				suffix = origin.substring(dot + 1).toLowerCase();
			}
		}
		String fileType = Config.fileType();
		// This is a substring test on the configured type string, so any suffix contained in that
		// string passes.
		if ((suffix == null) || (fileType.indexOf(suffix) == -1)) {
			return false;
		}
		// 记录原始文件名称和类型
		params.put("xfileOrigin", origin);
		params.put("xfileType", suffix);
		return true;
	}

	/**
	 * The same three keys are read from a stored record in getRealFileById, so the read path
	 * matches the write path.
	 */
	private String getFilePath(Map<String, ?> params) {
		String[] keys = { "xfileApp", "xfileComp", "xfileDate" };
		return xfile.getFilePath(params, keys);
	}

	private String makeFileName(Map<String, ?> params) {
		return xfile.makeFileName(params.get("xfileId"), params.get("xfileType"));
	}

	public Object upFileCode(HttpServletRequest req) {
		Map<String, Object> params = getJsonParams(req);
		return upFileCode(params);
	}

	/**
	 * Quota is checked against the length of the encoded text, not the decoded bytes; a missing
	 * xfileCode becomes the string "null" here and is rejected afterwards.
	 */
	private Object upFileCode(Map<String, Object> params) {
		String base64 = String.valueOf(params.get("xfileCode"));
		String info = checkQuota(params, base64.length());
		if (info != null) {
			return utils.failed(info);
		}
		// xfileName here is the client's original name and is used only for the suffix check;
		// saveAsFile replaces it with the stored name.
		String origin = String.valueOf(params.get("xfileName"));
		if (checkSuffix(params, origin) && !utils.isEmpty(params.get("xfileCode"))) {
			return saveAsFile(params, null, base64);
		}
		return utils.invalidParams();
	}

	@SuppressWarnings("unchecked")
	private void updateQuotaFree(Map<String, Object> params) {
		if (Config.isFileFree()) {
			return;
		}
		// Relies on spaceApp and spaceComp having been put into params by checkQuota.
		Map<String, String> map = getQuotaInfo(params);
		if (utils.isFailed(map)) {
			return;
		}
		// 获得磁盘总量和磁盘已用量
		Map<String, Object> where = new HashMap<>();
		where.put("xfileApp", params.get("spaceApp"));
		where.put("xfileComp", params.get("spaceComp"));
		// Used space is the sum of xfileSize over all XFILE rows for the app and company; free
		// space is floored at zero, e.g. quota 1000 and used 1200 give 0.
		List<Map<String, String>> list = getXfileList(where);
		long freeQuota = Long.parseLong(map.get("spaceQuota"));
		long usedQuota = 0;
		for (int i = 0; i < list.size(); i++) {
			usedQuota += Long.parseLong(list.get(i).get("xfileSize"));
		}
		freeQuota = (freeQuota > usedQuota) ? (freeQuota - usedQuota) : 0;
		Map<String, Object> field = new HashMap<>();
		// Only the two key columns and spaceFree are written.
		for (String key : SPACE_KEYS) {
			field.put(key, params.get(key));
		}
		field.put("spaceFree", freeQuota);
		aolai.update("SPACE", field, params);
	}

	/**
	 * Files are served as attachments; a missing record or file throws FailedException instead of
	 * returning false.
	 */
	public Map<String, String> downFile(Map<String, Object> params, HttpServletResponse resp) {
		String header = "attachment;filename=";
		String contentType = "application/octet-stream";

		boolean isSuccess = false;
		if (!Config.isUseOss()) {
			String realFile = getRealFileById(params);
			isSuccess = xfile.write2Resp(realFile, resp, header, contentType);
		} else {
			isSuccess = downloadByOss(params, resp, header, contentType);
		}
		return utils.result(isSuccess);
	}

	private boolean downloadByOss(Map<String, Object> params, HttpServletResponse resp, String header,
			String contentType) {
		Map<String, String> item = getXfileInfo(params);
		if (!utils.isFailed(item)) {
			// The object key is the stored xfileName when present, otherwise id plus "." plus
			// type.
			String fileName = item.get("xfileId") + "." + item.get("xfileType");
			if (!utils.isEmpty(item.get("xfileName"))) {
				fileName = item.get("xfileName");
			}
			byte[] bytes = aliOssSvc.getInpObjectT(fileName);
			if (bytes == null) {
				throw new FailedException(NOT_FILE);
			}
			// reset clears headers and buffered output set earlier, before the file headers are
			// added.
			resp.reset();
			resp.addHeader("Content-Disposition", header + fileName);
			resp.addIntHeader("Content-Length", bytes.length);
			// Names not ending in PDF fall back to octet-stream, so only PDFs keep the caller's
			// content type.
			if (!fileName.toUpperCase().endsWith(".PDF")) {
				contentType = "application/octet-stream";
			}
			resp.setContentType(contentType);
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(resp.getOutputStream());
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}finally {
				utils.close(out);
			}
			return true;
		}
		throw new FailedException(NOT_FILE);
	}

	public Map<String, String> previewFile(Map<String, Object> params, HttpServletResponse resp) {
		String header = "inline;filename=";
		String contentType = "application/pdf;charset=UTF-8";
		boolean isSuccess = false;
		if (!Config.isUseOss()) {
			String realFile = getRealFileById(params);
			isSuccess = xfile.write2Resp(realFile, resp, header, contentType);
		} else {
			isSuccess = downloadByOss(params, resp, header, contentType);
		}
		return utils.result(isSuccess);
	}

	public Map<String, String> getTmpFile(Map<String, Object> params, HttpServletResponse resp) {
		String xfileId = String.valueOf(params.get("xfileId"));
		// Only ids marked in Redis by saveAsFile are previewable, and only until that mark
		// expires.
		if (redisSvc.exists("f." + xfileId)) {
			return previewFile(params, resp);
		} else {
			return utils.result(false);
		}
	}

	/**
	 * Rebuilds the disk path from the record's app, company, date, id and type, and throws when
	 * either the record or the file is missing.
	 */
	private String getRealFileById(Map<String, Object> where) {
		Map<String, String> item = getXfileInfo(where);
		if (utils.isFailed(item)) {
			throw new FailedException(NOT_FILE);
		}
		String realPath = Config.filePath(getFilePath(item));
		String realFile = realPath + makeFileName(item);
		if (!new File(realFile).isFile()) {
			throw new FailedException(NOT_FILE);
		}
		return realFile;
	}

	@SuppressWarnings("unchecked")
	public Object downFileCode(Map<String, Object> params) {
		// Always reads from local disk, whatever the storage setting.
		String realFile = getRealFileById(params);
		Map<String, Object> info = new HashMap<>();
		info.put("fileCode", Digest.imgEncode(realFile));
		info.put("fileName", xfile.getFileName(realFile));
		return utils.success(info);
	}

	public Map<String, String> addQuotaInfo(Map<String, Object> data) {
		String[] keys = { "spaceApp", "spaceComp", "spaceQuota" };
		if (!utils.availParams(data, keys)) {
			return utils.invalidParams();
		}
		return aolai.addRecord("SPACE", data);
	}

	public Map<String, String> delQuota(Map<String, Object> where) {
		if (!utils.availParams(where, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		return aolai.delete("SPACE", where);
	}

	/**
	 * The two key columns select the row; all of data, keys included, is written as the new
	 * values.
	 */
	public Map<String, String> setQuotaInfo(Map<String, Object> data) {
		if (!utils.availParams(data, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		Map<String, Object> where = new HashMap<>();
		for (String key : SPACE_KEYS) {
			where.put(key, data.get(key));
		}
		return aolai.update("SPACE", data, where);
	}

	public Map<String, String> getQuotaInfo(Map<String, Object> where) {
		if (!utils.availParams(where, SPACE_KEYS)) {
			return utils.invalidParams();
		}
		return aolai.findOne("SPACE", where, GET_QUOTA);
	}

	public List<Map<String, String>> getQuotaList(Map<String, Object> where) {
		String[] keys = { "spaceApp" };
		// Without spaceApp, an empty list is returned rather than every row.
		if (utils.availParams(where, keys)) {
			return aolai.findList("SPACE", GET_QUOTA, where);
		}
		return new ArrayList<>();
	}

	public Map<String, String> delXfile(Map<String, Object> where) {
		String[] keys = { "xfileId" };
		if (!utils.availParams(where, keys)) {
			return utils.invalidParams();
		}
		where.put("xfileFlag", "1");
		if (Config.isUseOss()) {
			// 对象存储中没有本地文件，删除存储桶中的对象
			Map<String, String> item = getXfileInfo(where);
			if (utils.isFailed(item)) {
				throw new FailedException(NOT_FILE);
			}
			// The stored object is removed before the record is deleted.
			aliOssSvc.deleteObject(ConfUtil.getConf("xcell.file.aliy.path") + makeFileName(item));
			return aolai.delete("XFILE", where);
		}
		String realFile = getRealFileById(where);
		File file = new File(realFile);
		// If the file can't be deleted, a failure is returned and the record is kept.
		if (file.exists() && !file.delete()) {
			return utils.result(false);
		}
		return aolai.delete("XFILE", where);
	}

	public Map<String, String> setXfileInfo(Map<String, Object> data) {
		if (!data.containsKey("xfileId")) {
			return utils.invalidParams();
		}
		Map<String, Object> where = new HashMap<>();
		where.put("xfileId", data.get("xfileId"));
		return aolai.update("XFILE", data, where);
	}

	public Map<String, String> getXfileInfo(Map<String, Object> where) {
		String[] keys = { "xfileId" };
		if (!utils.availParams(where, keys)) {
			return utils.invalidParams();
		}
		return aolai.findOne("XFILE", where, GET_XFILE);
	}

	public List<Map<String, String>> getXfileList(Map<String, Object> where) {
		// At least one of these filters must be present, so the whole table is never listed.
		String[] keys = { "xfileComp", "xfileDate", "xfileUser" };
		for (String key : keys) {
			if (where.containsKey(key)) {
				return aolai.findList("XFILE", GET_XFILE, where);
			}
		}
		return new ArrayList<>();
	}

	public Object saveXfileList(Map<String, Object> params) {
		Object args = params.get("xfileList");
		if (args == null) {
			return utils.invalidParams();
		}
		List<Map<String, Object>> list = utils.obj2List(args);

		String[] keys = { "xfileId", "xfileState" };
		// One entry without id or state rejects the whole batch before anything is inserted.
		for (Map<String, Object> file : list) {
			if (!utils.availParams(file, keys)) {
				return utils.invalidParams();
			}
		}
		aolai.batchAdd("XFILE", list, params.get("i18n"), true);
		return utils.success();
	}
}
