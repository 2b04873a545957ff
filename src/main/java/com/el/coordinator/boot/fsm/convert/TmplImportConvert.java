/*
 * Converts import progress from the business DTO into the response VO through one shared
 * implementation instance.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

public interface TmplImportConvert {

    TmplImportConvert INSTANCE = new TmplImportConvertImpl();

    ImportRateRespVO dto2Vo(ImportRateDTO rateDTO);
}
