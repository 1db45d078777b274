/*
 * Pairs a media id with the list of media related to it, the same list shape Midia keeps in
 * midiasRelacionadas.
 */
package br.gov.ce.seduc.luzdosaber.model;

import java.util.List;

public class MidiaRelacao {

	private Long midiaId;
	private List<Midia> midiasRelacionadas;

	public Long getMidiaId() {
		return midiaId;
	}

	public void setMidiaId(Long midiaId) {
		this.midiaId = midiaId;
	}

	public List<Midia> getMidiasRelacionadas() {
		return midiasRelacionadas;
	}

	public void setMidiasRelacionadas(List<Midia> midiasRelacionadas) {
		this.midiasRelacionadas = midiasRelacionadas;
	}
}
