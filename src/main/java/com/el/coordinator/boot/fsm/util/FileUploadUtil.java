/*
 * Static helpers that turn a Spring Resource into an UploadFileParam and derive a file's coarse
 * type from its MIME type.
 */
package com.el.coordinator.boot.fsm.util;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

import java.io.IOException;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

public final class FileUploadUtil {

    private FileUploadUtil() {
    }

    /**
     * The MIME type is guessed from the file name.
     */
    public static <T> UploadFileParam<T> resource2UploadFileParam(Resource resource, Map<String, String[]> uploadParam) throws IOException {
        // A resource without a file name gives a null name and suffix and the octet-stream MIME
        // type.
        String filename = resource.getFilename();
        UploadFileParam<T> param = new UploadFileParam<>();
        param.setUploadFile(resource);
        param.setUploadParam(uploadParam);
        param.setOriginalName(filename);
        param.setFileSize(resource.contentLength());
        param.setSuffix(FileNameUtil.extName(filename));
        // For example report.pdf gives application/pdf; an unknown extension falls back to
        // application/octet-stream.
        param.setMimeType(MediaTypeFactory.getMediaType(filename).orElse(MediaType.APPLICATION_OCTET_STREAM).toString());
        return param;
    }

    /**
     * The file type is the MIME type's top-level type, such as image or text.
     */
    public static String obtainFileType(String mimeType) {
        // E.g. image/png gives image; a value without a slash is returned whole, and a blank one
        // gives null.
        return StrUtil.isBlank(mimeType) ? null : StrUtil.subBefore(mimeType, "/", false);
    }
}
