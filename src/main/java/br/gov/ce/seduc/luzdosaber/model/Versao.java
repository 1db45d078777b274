/*
 * Maps a tb_versao row holding an id and version text; no accessors are defined here.
 */
package br.gov.ce.seduc.luzdosaber.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "tb_versao")
public class Versao {

	@Id
	@Column(name = "cd_versao")
	private Long id;

	@Column(name = "ds_versao")
	private String versao;
}
