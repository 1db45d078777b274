/*
 * Gives each user type the folder where its photos are stored.
 */
package br.gov.ce.seduc.luzdosaber.util;

public enum TipoUsuario {
	PROFESSOR("foto/professor/"),
	ALUNO("foto/aluno/");

	private String path;

	private TipoUsuario(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
