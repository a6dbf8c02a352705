/*
 * Turns a FailedException thrown by any REST controller into UtilsService's failure map: status
 * "0", with the exception's message as info.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a FailedException as {"status":"0","info":...}.
 */
@RestControllerAdvice
public class FailedAdvice {
	@Autowired
	private UtilsService utils;

	@ExceptionHandler(FailedException.class)
	public Map<String, String> failed(FailedException e) {
		// A null message, as from the no-argument constructor, leaves info out of the answer.
		return utils.failed(e.getMessage());
	}
}
