package br.gov.ce.seduc.luzdosaber.view;

import br.gov.ce.seduc.luzdosaber.service.UploadService;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;

public class UploadView {

	// dado é uma gravação WAV em base64, gravada como MP3; tipo é o ordinal de TipoMidia
	public String gravarMicrofone(String dado, String nome, int tipo, int professor, boolean professorSeduc, boolean equipeLDS) {
		Long id = new UploadService().grava(dado, nome, TipoMidia.values()[tipo], professor, professorSeduc, equipeLDS, true);
		return id.toString();
	}
}
