/*
 * Calls the FileService bean directly, as other code would, instead of going through HTTP. The
 * tests cover uploading a file and a byte array, checking existence, reading records as DTOs, and
 * previewing into an output stream. The last test builds FileServiceImpl by hand around a mocked
 * storage service, to check that preview closes the stream of the resource it downloads.
 */
package com.el.coordinator.boot.fsm.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.el.coordinator.boot.fsm.FsmTestBase;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.service.impl.FileServiceImpl;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.core.common.api.ApiResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;

/**
 * The calls that other code makes on the FileService bean.
 */
class FileServiceTest extends FsmTestBase {

    @Autowired
    private FileService<Object> fileService;

    @Test
    void uploadsFileAndBytes(@TempDir Path dir) throws IOException {
        // @TempDir gives each test a fresh folder, so c.csv and the missing file need no cleanup.
        File file = Files.write(dir.resolve("c.csv"), "a,b".getBytes()).toFile();
        assertThat(fileService.upload(file).getData().getOriginalName()).isEqualTo("c.csv");
        assertThat(fileService.upload("x".getBytes(), "d.txt").getData().getFileSize()).isEqualTo(1);

        // Zero bytes are refused with a message. A file that does not exist is refused too, which
        // is checked only through the success flag.
        assertThat(fileService.upload(new byte[0], "e.txt").getMsg()).isEqualTo("上传文件为空");
        assertThat(fileService.upload(dir.resolve("missing").toFile()).isSuccess()).isFalse();
    }

    @Test
    void existsAllAndDtosAnswerStoredFiles() {
        String code = uploaded("a.png", new byte[] {1, 2});
        assertThat(fileService.existsAll(code).getData()).isTrue();
        // A single unknown code makes existsAll false for the whole list.
        assertThat(fileService.existsAll(List.of(code, "unknown")).getData()).isFalse();

        FileObjDTO<Object> dto = fileService.getForDto(code).getData();
        assertThat(dto.getFileType()).isEqualTo("image");
        assertThat(dto.getBucketName()).isEqualTo("fsm");
        assertThat(fileService.queryDto(List.of(code)).getData()).extracting(FileObjDTO::getFileCode).containsExactly(code);
        assertThat(fileService.getForDto("unknown").getMsg()).isEqualTo("文件不存在");
    }

    @Test
    @SuppressWarnings("removal")
    void previewWritesContentToStream() {
        byte[] content = {5, 6, 7};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // On success preview returns null and writes the stored bytes into out. On failure it
        // returns a result carrying a message.
        ApiResult<String> result = fileService.preview(uploaded("a.bin", content), out, null);
        assertThat(result).isNull();
        assertThat(out.toByteArray()).isEqualTo(content);
        assertThat(fileService.preview("unknown", out, null).getMsg()).isEqualTo("预览文件失败");
    }

    @Test
    @SuppressWarnings({"unchecked", "removal"})
    void previewClosesResourceStream() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // Overrides close to record the call, because ByteArrayInputStream's own close has no
        // visible effect.
        InputStream in = new ByteArrayInputStream(new byte[] {1}) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        FileStorageService<Object> storage = mock(FileStorageService.class);
        // The mock answers only for code "a" with flag "DEFAULT". Preview has to ask for exactly
        // that to receive the stream; any other arguments get Mockito's default null.
        when(storage.download("a", "DEFAULT")).thenReturn(new HttpEntity<>(new InputStreamResource(in)));
        // Built outside Spring with default properties and empty lists, so the mocked storage is
        // the only collaborator in play.
        new FileServiceImpl<>(new FileConfigProperties(), storage, List.of(), List.of(), null).preview("a", new ByteArrayOutputStream(), null);
        assertThat(closed).isTrue();
    }
}
