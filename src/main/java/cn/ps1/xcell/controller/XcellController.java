/*
 * Exposes the template and print-export actions as HTTP endpoints under any one leading path
 * segment, and hands each request to XcellService. getExcel and getPdf call the same print routine
 * and differ only in a format label, "Excel" or "Pdf". getDownLoadPdf also uses the "Pdf" label
 * but returns a JSON result instead of writing to the response. The template handlers pass the raw
 * request, so XcellService reads their parameters itself. downTempl has no method limit, so GET
 * and POST both reach it.
 */
package cn.ps1.xcell.controller;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.xcell.service.XcellService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>标题: 基本功能</p>
 */
@Scope("singleton")
@RestController
@RequestMapping(value={"/"}, produces="application/json;charset=UTF-8")
public class XcellController {
	// All the work happens in XcellService, and the controller holds no state of its own.
	@Autowired private XcellService xcell;
	@Autowired private UtilsService utils;
	
	/** 获取htm转Excel */
	@RequestMapping(value = {"*/getXcellExcel"}, method = RequestMethod.POST)
	public void getExcel(HttpServletRequest req, HttpServletResponse resp) {
		// The label "Excel" is what makes doPrintPdf give spreadsheet output even though its name
		// says PDF.
		xcell.doPrintPdf(req, resp, "Excel");
	}

	/** 获取htm转Pdf */
	@RequestMapping(value = {"*/getXcellPdf"}, method = RequestMethod.POST)
	public void getPdf(HttpServletRequest req, HttpServletResponse resp) {
		// This is the same call as getExcel, with "Pdf" as the label.
		xcell.doPrintPdf(req, resp, "Pdf");
	}
	
	/** 下载htm转换的Pdf */
	@RequestMapping(value = {"*/getDownLoadPdf"}, method = RequestMethod.POST)
	public Object getDownLoadPdf(HttpServletRequest req, HttpServletResponse resp) {
		// It takes both request and response, yet its return value is the JSON reply, unlike
		// getPdf, which returns nothing.
		return xcell.doDownLoadPdf(req, resp, "Pdf");
	}
	
	@RequestMapping(value = {"*/uploadTemplFile"}, method = RequestMethod.POST)
	public Object uploadTemplFile(HttpServletRequest req, @RequestBody MultipartFile file) {
		// The multipart template file is bound as the request body and given to the service along
		// with the request.
		return xcell.uploadTemplFile(req, file);
	}
	
	@RequestMapping(value = {"*/getTemplInfo"}, method = RequestMethod.POST)
	public Object getTemplInfo(HttpServletRequest req, HttpServletResponse resp) {
		return xcell.getTemplInfo(req);
	}
	
	@RequestMapping(value = {"*/downTempl"})
	public void downTempl(HttpServletRequest req, HttpServletResponse resp) {
		// The service writes the template bytes into resp, so this handler returns nothing.
		xcell.downTempl(req, resp);
	}
	
	@RequestMapping(value = {"*/updateTemplInfo"}, method = RequestMethod.POST)
	public Object updateTemplInfo(HttpServletRequest req) {
		return xcell.updateTemplInfo(req);
	}
	
	@RequestMapping(value = {"*/copyTemplInfo"}, method = RequestMethod.POST)
	public Object copyTemplInfo(HttpServletRequest req) {
		return xcell.copyTemplInfo(req);
	}
	
	@RequestMapping(value = {"*/delTemplInfo"}, method = RequestMethod.POST)
	public Object delTemplInfo(HttpServletRequest req) {
		return xcell.delTemplInfo(req);
	}
}
