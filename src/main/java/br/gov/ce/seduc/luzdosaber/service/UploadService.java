/*
 * Decodes Base64 text into raw bytes and hands them to the upload DAO to store, replace or remove
 * media and to update user photos. The DAO is looked up once per instance, and the write methods
 * decode before delegating.
 */
package br.gov.ce.seduc.luzdosaber.service;

import br.gov.ce.seduc.luzdosaber.dao.UploadDao;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;
import br.gov.ce.seduc.luzdosaber.util.TipoUsuario;
import br.gov.ce.seduc.luzdosaber.util.Util;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

public class UploadService {

	private UploadDao dao = (UploadDao) Util.getBean("uploadDao");

	public Long grava(String arquivoCodificado, String nome, TipoMidia tipo, Integer professor, Boolean professorSeduc, Boolean equipeLDS, boolean isConverteWav) {

		// Null flags become false, so the DAO always receives definite Boolean values.
		if (equipeLDS==null)
			equipeLDS= false;
			
		if (professorSeduc==null)
			professorSeduc= false;
		
		byte[] bArq = Base64.decode(arquivoCodificado);
		return dao.gravaMidia(bArq, nome, tipo, professor, professorSeduc, equipeLDS, isConverteWav);
	}

	public boolean reGrava(String arquivoCodificado, Long id, String nome, TipoMidia tipo, boolean isConverteWav) {
		byte[] bArq = null;

		// An empty string leaves bArq null, so the DAO is given no new content.
		if (!arquivoCodificado.equals("")) {
			bArq = Base64.decode(arquivoCodificado);
		}
		return dao.reGravaMidia(bArq, id, nome, tipo, isConverteWav);
	}

	public void removeMidia(Long id, TipoMidia tipo) {
		dao.removeMidia(id, tipo);
	}

	public void atualizaFoto(String arquivoCodificado, Long id, TipoUsuario tipo) {
		byte[] bArq = Base64.decode(arquivoCodificado);
		// Calls the static gravaFoto instead of going through the dao instance.
		UploadDao.gravaFoto(bArq, tipo, id);
	}

}
