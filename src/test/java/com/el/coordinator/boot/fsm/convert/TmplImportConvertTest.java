/*
 * Checks that TmplImportConvert.dto2Vo copies finish and maps the Long total and count, so that
 * 12L reads back as 12. A null field stays null in the view, and a null DTO gives a null view.
 */
package com.el.coordinator.boot.fsm.convert;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

import org.junit.jupiter.api.Test;

class TmplImportConvertTest {

    @Test
    void dto2VoNarrowsNumbersAndLeavesNullsUnset() {
        ImportRateDTO dto = new ImportRateDTO();
        dto.setFinish(true);
        dto.setTotal(12L);
        ImportRateRespVO vo = TmplImportConvert.INSTANCE.dto2Vo(dto);
        assertThat(vo.getFinish()).isTrue();
        assertThat(vo.getTotal()).isEqualTo(12);
        assertThat(vo.getCount()).isNull();

        dto.setTotal(null);
        dto.setCount(3L);
        vo = TmplImportConvert.INSTANCE.dto2Vo(dto);
        assertThat(vo.getTotal()).isNull();
        assertThat(vo.getCount()).isEqualTo(3);
        assertThat(TmplImportConvert.INSTANCE.dto2Vo(null)).isNull();
    }
}
