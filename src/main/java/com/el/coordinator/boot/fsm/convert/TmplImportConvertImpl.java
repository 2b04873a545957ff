/*
 * Maps an import-progress DTO to its response view object through the builder and returns null for
 * null input. finish is copied as is, while total and count are narrowed to int only when non-null
 * and otherwise stay unset.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

public class TmplImportConvertImpl implements TmplImportConvert {

    @Override
    public ImportRateRespVO dto2Vo(ImportRateDTO rateDTO) {
        if (rateDTO == null) {
            return null;
        }

        ImportRateRespVO.ImportRateRespVOBuilder importRateRespVO = ImportRateRespVO.builder();

        importRateRespVO.finish(rateDTO.getFinish());
        if (rateDTO.getTotal() != null) {
            importRateRespVO.total(rateDTO.getTotal().intValue());
        }
        if (rateDTO.getCount() != null) {
            importRateRespVO.count(rateDTO.getCount().intValue());
        }

        return importRateRespVO.build();
    }
}
