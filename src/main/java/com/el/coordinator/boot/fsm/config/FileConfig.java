/*
 * Wires the file service from Spring beans: settings bound under el.fsm feed a remote storage that
 * talks over its own RestTemplate and the shared ObjectMapper. The service is then built from that
 * storage, the single handler, and every validator and child processor bean in the context.
 * Validators and child processors are gathered through ObjectProvider, so further beans of those
 * types join the lists without changing this class.
 */
package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.child.ImgThumbnailProcessor;
import com.el.coordinator.boot.fsm.config.handler.DefaultHandler;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.validator.EmptyFileValidator;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.impl.FileServiceImpl;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.service.storage.remote.RemoteFileStorageServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Joins the file service: settings, the remote storage, the handler, validators and child processors.
 */
@Configuration
public class FileConfig {

    /**
     * Binding runs after construction, so the defaults in FileConfigProperties, such as the
     * ready-made StorageRemote, stay unless el.fsm sets them.
     */
    @Bean
    @ConfigurationProperties(prefix = "el.fsm")
    public FileConfigProperties fileConfigProperties() {
        return new FileConfigProperties();
    }

    @Bean
    public RestTemplate fsmRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    @Bean
    public FileStorageService<Object> fileStorageService(FileConfigProperties configProperties, RestTemplate fsmRestTemplate,
                                                         ObjectMapper objectMapper) {
        // Only the storageRemote part of the settings reaches the storage; the upload and download
        // switches and chunk sizes go to the service below instead.
        return new RemoteFileStorageServiceImpl<>(configProperties.getStorageRemote(), fsmRestTemplate, objectMapper);
    }

    @Bean
    public Handlable<Object> handlable() {
        return new DefaultHandler<>();
    }

    @Bean
    public Validatable<Object> emptyFileValidator() {
        return new EmptyFileValidator<>();
    }

    @Bean
    public ChildProcessor<Object> imgThumbnailProcessor() {
        return new ImgThumbnailProcessor<>();
    }

    @Bean
    public FileService<Object> fileService(FileConfigProperties configProperties, FileStorageService<Object> storageService,
                                           ObjectProvider<Validatable<Object>> validatables,
                                           ObjectProvider<ChildProcessor<Object>> childProcessors, Handlable<Object> handlable) {
        // orderedStream sorts by @Order or Ordered where present, so both lists keep that order;
        // with no beans of a type its list is simply empty rather than an error.
        return new FileServiceImpl<>(configProperties, storageService, validatables.orderedStream().collect(Collectors.toList()),
                childProcessors.orderedStream().collect(Collectors.toList()), handlable);
    }
}
