/*
 * Exercises over HTTP the imgThumbnail child flag and the refusal of empty uploads. A 400 by 300
 * PNG uploaded with the flag is read back both as stored and as a thumbnail. A text file asks for
 * a thumbnail it cannot have. A zero-byte file is refused on its own and dropped from a batch.
 */
package com.el.coordinator.boot.fsm.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.FsmTestBase;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The imgThumbnail child and the empty-file validation, as the configuration registers them.
 */
class ChildFileAndValidationTest extends FsmTestBase {

    @Test
    void showAnswersImageOrItsThumbnail() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400 by 300 image, so that the thumbnail's expected size can be checked exactly.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        String code = upload("photo.png", png.toByteArray(), "imgThumbnail").getData().getFileCode();

        assertThat(show(code, "?thumbnail=false").getBody()).isEqualTo(png.toByteArray());
        // With no query string the show endpoint is expected to answer the thumbnail, a PNG at
        // half of each side, so 400 by 300 becomes 200 by 150.
        ResponseEntity<byte[]> thumbnail = show(code, "");
        assertThat(thumbnail.getHeaders().getContentType()).hasToString("image/png");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail.getBody()));
        assertThat(image.getWidth()).isEqualTo(200);
        assertThat(image.getHeight()).isEqualTo(150);
    }

    @Test
    void nonImageGetsNoThumbnail() {
        String code = upload("a.txt", "text".getBytes(), "imgThumbnail").getData().getFileCode();
        // Asking for the thumbnail of a text upload gives a 400 rather than the original bytes.
        assertThat(show(code, "?thumbnail=true").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void emptyFileIsRefusedAndSkippedInBatch() {
        assertThat(upload("empty.txt", new byte[0]).getMsg()).isEqualTo("上传文件失败，上传文件为空");

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The empty part comes first, which shows it is skipped without stopping the later a.txt
        // from being stored.
        form.add("files", named("empty.txt", new byte[0]));
        form.add("files", named("a.txt", "a".getBytes()));
        ApiResult<List<FileObjRespVO<Object>>> batch = call(HttpMethod.POST, "/upload/batch", form, new ParameterizedTypeReference<>() {
        });
        assertThat(batch.getData()).extracting(FileObjRespVO::getOriginalName).containsExactly("a.txt");
    }

    private ResponseEntity<byte[]> show(String code, String query) {
        return rest.getForEntity(API + "/" + code + "/show" + query, byte[].class);
    }
}
