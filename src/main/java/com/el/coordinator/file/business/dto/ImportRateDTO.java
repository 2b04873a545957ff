package com.el.coordinator.file.business.dto;

import lombok.Data;

/**
 * The progress of an import.
 */
@Data
public class ImportRateDTO {

    private Boolean finish;

    private Long total;

    private Long count;
}
