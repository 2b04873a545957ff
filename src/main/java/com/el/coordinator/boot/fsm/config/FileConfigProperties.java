package com.el.coordinator.boot.fsm.config;

import org.springframework.util.unit.DataSize;

import lombok.Data;

/**
 * The file service's settings, bound from application.yml under el.fsm.
 */
@Data
public class FileConfigProperties {

    /**
     * Only false refuses uploads; null leaves them enabled.
     */
    private Boolean uploadEnabled;

    /**
     * Only false refuses show and download; null leaves them enabled.
     */
    private Boolean downloadEnabled;

    private DataSize chunkMin;

    private DataSize chunkMax;

    private StorageRemote storageRemote = new StorageRemote();

    @Data
    public static class StorageRemote {

        private String serverUrl;

        private String projectFlag;
    }
}
