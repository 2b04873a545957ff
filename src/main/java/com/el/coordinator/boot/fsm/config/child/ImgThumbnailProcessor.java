/*
 * Builds an image thumbnail as a child file: the upload is decoded with ImageIO, scaled so its
 * longer side is at most 200 pixels, re-encoded in the upload's own suffix, and handed to the
 * uploader linked to the parent's code under the imgThumbnail flag. Input that ImageIO cannot
 * decode yields no child and no error.
 */
package com.el.coordinator.boot.fsm.config.child;

import cn.hutool.core.img.Img;
import cn.hutool.core.img.ImgUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.exception.BusinessException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.springframework.core.io.ByteArrayResource;

/**
 * Stores a copy of an uploaded image scaled down to fit a 200 by 200 box, as its imgThumbnail
 * child; a file that is not an image gets none.
 */
public class ImgThumbnailProcessor<T> implements ChildProcessor<T> {

    private static final String CHILD_FLAG = "imgThumbnail";

    private static final int BOX = 200;

    @Override
    public boolean accept(String childFlag) {
        return CHILD_FLAG.equals(childFlag);
    }

    @Override
    public void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parent, Function<FileUploadDTO<T>, FileObjDTO<T>> uploader) {
        FileUploadDTO<T> child = new FileUploadDTO<>();
        try (InputStream in = uploadFileParam.getUploadFile().getInputStream()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                return;
            }
            // The scale never exceeds 1, so small images keep their size; e.g. 800x400 gives
            // min(1, 200/800) = 0.25, a 200x100 thumbnail, while 150x90 stays at 1.
            float scale = Math.min(1f, (float) BOX / Math.max(image.getWidth(), image.getHeight()));
            ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
            ImgUtil.write(Img.from(image).scale(scale).getImg(), uploadFileParam.getSuffix(), thumbnail);
            String filename = uploadFileParam.getOriginalName();
            // The anonymous resource reports the original name because resource2UploadFileParam
            // takes the name, suffix and MIME type from getFilename; the size becomes the
            // thumbnail's byte count.
            child.setFileParam(FileUploadUtil.resource2UploadFileParam(new ByteArrayResource(thumbnail.toByteArray()) {
                @Override
                public String getFilename() {
                    return filename;
                }
            }, uploadFileParam.getUploadParam()));
        } catch (IOException e) {
            // I/O failures become an unchecked BusinessException, so the upload that asked for the
            // thumbnail fails with a message meant for the caller.
            throw new BusinessException("生成缩略图失败");
        }
        child.setParentFileCode(parent.getFileCode());
        child.setChildFlag(CHILD_FLAG);
        uploader.apply(child);
    }
}
