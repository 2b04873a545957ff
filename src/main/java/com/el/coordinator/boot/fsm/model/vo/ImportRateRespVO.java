package com.el.coordinator.boot.fsm.model.vo;

import lombok.Builder;
import lombok.Data;

/**
 * The progress of an import.
 */
@Data
@Builder
public class ImportRateRespVO {

    private Boolean finish;

    private Integer total;

    private Integer count;
}
