/*
 * Turns any APMAPIException thrown by a resource into a JSON error response carrying the
 * exception's HTTP status; AMServer registers it with Jersey.
 */
package com.adventnet.appmanager.server.framework;

import com.me.apm.common.api.utils.APMAPIException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class APMAPIExceptionMapper implements ExceptionMapper<APMAPIException> {

	@Override
	public Response toResponse(APMAPIException exception) {
		// LinkedHashMap keeps "code" ahead of "message" in the serialized body.
		Map<String, String> body = new LinkedHashMap<>();
		body.put("code", exception.getErrorCode());
		body.put("message", exception.getMessage());
		return Response.status(exception.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(body).build();
	}
}
