/*
 * Sends every call to the remote file service through one RestTemplate against serverUrl. JSON
 * calls go through call, which takes the raw bytes and parses them with the shared ObjectMapper
 * into an ApiResult of the requested data type, even when the service answers with an error
 * status. Streamed downloads go through stream, which hands the remote body on without buffering
 * it, while download lets RestTemplate read the body into a Resource.
 */
package com.el.coordinator.file.api;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.PackageResultVO;
import com.el.coordinator.file.vo.StartFileUploadVO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * HTTP client of the remote file service at serverUrl: parameters go as JSON, file content as
 * multipart, and every answer but a file's bytes is an ApiResult, refusals included.
 */
public class FsmApiRequest {

    private final String serverUrl;

    private final RestTemplate restTemplate;

    /**
     * Parses ApiResult answers and writes the JSON bodies for stream; its TypeFactory builds the
     * generic ApiResult types.
     */
    private final ObjectMapper objectMapper;

    public FsmApiRequest(String serverUrl, RestTemplate restTemplate, ObjectMapper objectMapper) {
        this.serverUrl = serverUrl;
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * Registers an upload; the answer's code and token are what startFileUploadResource then sends
     * along with the content.
     */
    public ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(CreatFileUploadInfoParam<?> param) {
        return call(HttpMethod.POST, "/fsm/upload/apply", param, CreatFileUploadInfoVO.class);
    }

    /**
     * The part's file name is the resource's own, so the service learns the original name.
     */
    public ApiResult<StartFileUploadVO> startFileUploadResource(Resource resource, StartFileUploadParam<?> param) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", resource);
        form.add("fileCode", param.getFileCode());
        form.add("fileToKen", param.getFileToKen());
        return call(HttpMethod.POST, "/fsm/upload/start", form, StartFileUploadVO.class);
    }

    public ApiResult<Long> applyChunk(CreatFileUploadInfoParam<?> param) {
        return call(HttpMethod.POST, "/fsm/chunk/apply", param, Long.class);
    }

    /**
     * Answers the merged file with merge, and no data for a stored part.
     */
    public ApiResult<StartFileUploadVO> uploadChunk(Resource file, FileChunkSaveVO saveVO) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Without a file every value is a String, so RestTemplate's form converter sends the
        // request URL-encoded rather than as multipart.
        if (file != null) {
            form.add("file", file);
        }
        // Objects.toString turns a null id, part number or merge flag into an empty string, so
        // every field is always present; e.g. a plain part sends merge as empty.
        form.add("uploadId", Objects.toString(saveVO.getUploadId(), ""));
        form.add("partNumber", Objects.toString(saveVO.getPartNumber(), ""));
        form.add("merge", Objects.toString(saveVO.getMerge(), ""));
        return call(HttpMethod.POST, "/fsm/chunk/upload", form, StartFileUploadVO.class);
    }

    /**
     * Throws when the service refuses; only the content type is handed on, so the content can be shown inline.
     */
    public HttpEntity<Resource> download(String fileCode, String childFlag) {
        ResponseEntity<Resource> answer = restTemplate.getForEntity(serverUrl + "/fsm/download/{fileCode}?childFlag={childFlag}",
                Resource.class, fileCode, childFlag);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(answer.getHeaders().getContentType());
        // Asking for Resource makes the converter read the whole body into memory before this
        // returns; downloadStreaming avoids that.
        return new HttpEntity<>(answer.getBody(), headers);
    }

    public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) {
        // The streamed answer passes on both Content-Type and Content-Disposition.
        return stream(HttpMethod.GET, "/fsm/download/{fileCode}?childFlag={childFlag}", null, fileCode, childFlag);
    }

    public ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param) {
        return stream(HttpMethod.POST, "/fsm/download/package", param);
    }

    public ApiResult<Long> applyPackage(FilePackageParam param) {
        return call(HttpMethod.POST, "/fsm/package/apply", param, Long.class);
    }

    public ApiResult<PackageResultVO> packageResult(Long applyId) {
        return call(HttpMethod.GET, "/fsm/package/result?applyId={applyId}", null, PackageResultVO.class, applyId);
    }

    public ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName) {
        // packageName goes in as a URI variable, so the template expansion encodes it.
        return stream(HttpMethod.GET, "/fsm/package/download?applyId={applyId}&packageName={packageName}", null, applyId, packageName);
    }

    public void deleteFile(String fileCode) {
        // call does not throw on a refusal, so the success flag is checked here and a refusal
        // becomes a BusinessException carrying the service's message.
        ApiResult<Object> result = call(HttpMethod.DELETE, "/fsm/file/{fileCode}", null, Object.class, fileCode);
        if (!result.isSuccess()) {
            throw new BusinessException(result.getMsg());
        }
    }

    public ApiResult<Boolean> exsits(String fileCode) {
        return call(HttpMethod.GET, "/fsm/exists?fileCode={fileCode}", null, Boolean.class, fileCode);
    }

    /**
     * True only when every code exists.
     */
    public ApiResult<Boolean> exsits(List<String> fileCodes) {
        // The list goes as the JSON body of a POST, while the single-code form uses GET with a
        // query variable.
        return call(HttpMethod.POST, "/fsm/exists", fileCodes, Boolean.class);
    }

    public ApiResult<FileUploadInfoVO> findFileCodeOne(String fileCode) {
        return call(HttpMethod.GET, "/fsm/file/{fileCode}", null, FileUploadInfoVO.class, fileCode);
    }

    public ApiResult<PagingVO<FileUploadInfoVO>> search(FileUploadInfoQueryParam<?> param) {
        // The data type is PagingVO of FileUploadInfoVO, built with the TypeFactory because a
        // Class cannot carry the generic argument.
        return call(HttpMethod.POST, "/fsm/search", param,
                objectMapper.getTypeFactory().constructParametricType(PagingVO.class, FileUploadInfoVO.class));
    }

    /**
     * A refusal comes with an error status and an ApiResult body, which is answered like any other.
     */
    private <R> ApiResult<R> call(HttpMethod method, String path, Object body, Type dataType, Object... uriVariables) {
        byte[] answer;
        try {
            // Reading the answer as bytes leaves parsing to objectMapper, which gets the full
            // generic type that a Class-based exchange cannot express.
            answer = restTemplate.exchange(serverUrl + path, method, new HttpEntity<>(body), byte[].class, uriVariables).getBody();
        } catch (HttpStatusCodeException e) {
            // An error status throws, but its body still holds the service's ApiResult, so it is
            // parsed like a success; e.g. a 404 carrying success false becomes a failed ApiResult,
            // not an exception. Connection failures are not caught here.
            answer = e.getResponseBodyAsByteArray();
        }
        TypeFactory types = objectMapper.getTypeFactory();
        try {
            // E.g. dataType Long.class gives ApiResult<Long>; a body that is not a JSON ApiResult
            // ends in UncheckedIOException.
            return objectMapper.readValue(answer, types.constructParametricType(ApiResult.class, types.constructType(dataType)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The body is copied to the caller as it comes; a refusal answers the service's status with no body.
     */
    private ResponseEntity<StreamingResponseBody> stream(HttpMethod method, String path, Object body, Object... uriVariables) {
        try {
            // Using the template's own request factory and URI handler expands and encodes URI
            // variables as exchange would, but no message converter reads the response.
            ClientHttpRequest request = restTemplate.getRequestFactory()
                    .createRequest(restTemplate.getUriTemplateHandler().expand(serverUrl + path, uriVariables), method);
            if (body != null) {
                // Only a non-null body is sent, as JSON from the shared ObjectMapper; the GET
                // calls pass null and send none.
                request.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                StreamUtils.copy(objectMapper.writeValueAsBytes(body), request.getBody());
            }
            ClientHttpResponse response = request.execute();
            int status = response.getRawStatusCode();
            // Error bodies are not forwarded, and the response is closed here because no streaming
            // body will take it over.
            if (status >= 400) {
                response.close();
                return ResponseEntity.status(status).build();
            }
            HttpHeaders headers = new HttpHeaders();
            headers.addAll(HttpHeaders.CONTENT_TYPE, response.getHeaders().getOrEmpty(HttpHeaders.CONTENT_TYPE));
            headers.addAll(HttpHeaders.CONTENT_DISPOSITION, response.getHeaders().getOrEmpty(HttpHeaders.CONTENT_DISPOSITION));
            // The response stays open until the servlet writes the body; try-with-resources then
            // closes it after the copy, or when the copy fails.
            return ResponseEntity.ok().headers(headers).body(out -> {
                try (response) {
                    StreamUtils.copy(response.getBody(), out);
                }
            });
        } catch (IOException e) {
            // Failures building or executing the request surface unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
