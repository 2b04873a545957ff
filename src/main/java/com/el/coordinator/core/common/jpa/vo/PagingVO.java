package com.el.coordinator.core.common.jpa.vo;

import java.util.List;

import lombok.Data;

/**
 * One page of records.
 */
@Data
public class PagingVO<T> {

    private List<T> records;
}
