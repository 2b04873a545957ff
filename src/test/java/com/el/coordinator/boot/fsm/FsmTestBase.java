/*
 * Base for integration tests: FsmStubApplication starts once per JVM on a free port when this
 * class loads, and its port is fed into el.fsm.storage-remote.server-url before the service under
 * test starts on its own random port. Helpers post multipart uploads to the service's API and read
 * every answer as an ApiResult through TestRestTemplate.
 */
package com.el.coordinator.boot.fsm;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.stub.FsmStubApplication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The running service, joined to the stand-in of the remote file service on another random port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"el.fsm.chunk-min=1KB", "el.fsm.chunk-max=2KB"})
public abstract class FsmTestBase {

    protected static final String API = "/com/file/v1";

    protected static final ParameterizedTypeReference<ApiResult<FileObjRespVO<Object>>> ONE = new ParameterizedTypeReference<>() {
    };

    protected static final ParameterizedTypeReference<ApiResult<Object>> ANY = new ParameterizedTypeReference<>() {
    };

    // Static initialisation starts the stub before any Spring context, so the registry supplier
    // below can already read its port; port 0 asks for a free one.
    private static final ConfigurableApplicationContext STUB = FsmStubApplication.start("--server.port=0");

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void remoteService(DynamicPropertyRegistry registry) {
        // The supplier is read lazily, once STUB is running, and the cast holds because a web
        // application context exposes its server.
        registry.add("el.fsm.storage-remote.server-url",
                () -> "http://localhost:" + ((WebServerApplicationContext) STUB).getWebServer().getPort());
    }

    protected static Resource named(String filename, byte[] content) {
        // ByteArrayResource has no file name of its own; without one the form would not send the
        // part as a file.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    protected ApiResult<FileObjRespVO<Object>> upload(String filename, byte[] content, String... child) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", named(filename, content));
        // Each flag becomes a separate _child field; e.g. upload("a.png", bytes, "imgThumbnail")
        // asks for a thumbnail child.
        for (String flag : child) {
            form.add("_child", flag);
        }
        return call(HttpMethod.POST, "/upload", form, ONE);
    }

    protected String uploaded(String filename, byte[] content) {
        // Throws NullPointerException when the upload is refused, since data is then null.
        return upload(filename, content).getData().getFileCode();
    }

    protected <R> ApiResult<R> call(HttpMethod method, String path, Object body, ParameterizedTypeReference<ApiResult<R>> type) {
        // Paths are relative to API, so "/upload" reaches /com/file/v1/upload; TestRestTemplate
        // does not throw on an error status, so a refusal still yields its body.
        return rest.exchange(API + path, method, new HttpEntity<>(body), type).getBody();
    }
}
