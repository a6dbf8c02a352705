package cn.ps1.xcell.controller;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.xcell.service.QuotaService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Scope("singleton")
@RestController
@RequestMapping(value = {"/"}, produces = "application/json;charset=UTF-8")
public class QuotaController {
	// Only QuotaService does the work; this controller adds no checks or state of its own.
	@Autowired private QuotaService quota;
	@Autowired private UtilsService utils;
	
	// The uploaded part comes in as a MultipartFile and goes to the service together with the
	// request, so the service can read other request values next to the file.
	@RequestMapping(value = {"*/uploadFile"}, method = RequestMethod.POST)
	public Object uploadFile(HttpServletRequest req, @RequestBody MultipartFile file) {
		return quota.uploadFile(req, file);
	}
	
	@RequestMapping(value = {"*/upFileCode"}, method = RequestMethod.POST)
	public Object upFileCode(HttpServletRequest req, HttpServletResponse resp) {
		// The response argument is not passed on, because the returned object becomes the JSON
		// reply.
		return quota.upFileCode(req);
	}
	
	@RequestMapping(value = {"*/downFile"})
	public void downFile(HttpServletRequest req, HttpServletResponse resp) {
		// No method is set, so both GET and POST reach this handler, which lets a plain link start
		// a download.
		quota.downFile(quota.getParams(req), resp);
	}
	
	@RequestMapping(value = {"*/previewFile"})
	public void previewFile(HttpServletRequest req, HttpServletResponse resp) {
		quota.previewFile(quota.getParams(req), resp);
	}
	
	@RequestMapping(value = {"*/getTmpFile"})
	public void getTmpFile(HttpServletRequest req, HttpServletResponse resp) {
		quota.getTmpFile(quota.getParams(req), resp);
	}
	
	@RequestMapping(value = {"*/downFileCode"}, method = RequestMethod.POST)
	public Object downFileCode(HttpServletRequest req, HttpServletResponse resp) {
		// This takes its parameters the same way as the streaming handlers but returns JSON, so
		// the service only answers with data and writes no file.
		return quota.downFileCode(quota.getParams(req));
	}
	
	@RequestMapping(value = {"*/getXfileInfo"}, method = RequestMethod.POST)
	public Object getXfileInfo(HttpServletRequest req, HttpServletResponse resp) {
		// The three Xfile handlers read a JSON body through UtilsService rather than through
		// quota.getParams.
		return quota.getXfileInfo(utils.jsonParams(req));
	}
	
	@RequestMapping(value = {"*/getXfileList"}, method = RequestMethod.POST)
	public Object getXfileList(HttpServletRequest req, HttpServletResponse resp) {
		return quota.getXfileList(utils.jsonParams(req));
	}
	
	@RequestMapping(value = {"*/saveXfileList"}, method = RequestMethod.POST)
	public Object saveXfileList(HttpServletRequest req, HttpServletResponse resp) {
		return quota.saveXfileList(utils.jsonParams(req));
	}
}
