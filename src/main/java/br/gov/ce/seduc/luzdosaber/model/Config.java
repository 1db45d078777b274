/*
 * Plain holder for a schema name, a version and a lesson profile code; schema can be set but never
 * read here.
 */
package br.gov.ce.seduc.luzdosaber.model;

public class Config {

	private String schema;
	private Double versao;
	private Integer perfilAulas;

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public Double getVersao() {
		return versao;
	}

	public void setVersao(Double versao) {
		this.versao = versao;
	}

	public Integer getPerfilAulas() {
		return perfilAulas;
	}

	public void setPerfilAulas(Integer perfilAulas) {
		this.perfilAulas = perfilAulas;
	}
}
