package com.el.coordinator.boot.fsm.config.child;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;

import java.util.function.Function;

/**
 * Makes the child files, such as a thumbnail, that an upload asks for with _child.
 */
public interface ChildProcessor<T> {

    boolean accept(String childFlag);

    /**
     * Stores each child through uploader, as a child of parent.
     */
    void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> parent, Function<FileUploadDTO<T>, FileObjDTO<T>> uploader);
}
