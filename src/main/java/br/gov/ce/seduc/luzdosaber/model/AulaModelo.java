/*
 * Maps a tb_aula_modelo row: a model placed in an Aula with its model code, title, order and
 * optional sounds for the title and subtitle.
 */
package br.gov.ce.seduc.luzdosaber.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tb_aula_modelo")
public class AulaModelo {

	@Id
	@Column(name = "cd_aula_modelo")
	private Long id;

	/**
	 * Many models can share one Aula. ManyToOne fetches eagerly by JPA default, so loading a model
	 * also loads its Aula.
	 */
	@ManyToOne
	@JoinColumn(name = "cd_aula")
	private Aula aula;

	@Column(name = "cd_modelo")
	private Integer modelo;

	@Column(name = "ds_titulo")
	private String titulo;

	@Column(name = "nr_ordem")
	private Integer ordem;

	/**
	 * The title and subtitle sounds are separate joins to tb_midia, and either may be null.
	 */
	@ManyToOne
	@JoinColumn(name = "cd_midia_som_titulo")
	private Midia somTitulo;

	@ManyToOne
	@JoinColumn(name = "cd_midia_som_subtitulo")
	private Midia somSubtitulo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Aula getAula() {
		return aula;
	}

	public Integer getModelo() {
		return modelo;
	}

	public String getTitulo() {
		return titulo;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public Midia getSomTitulo() {
		return somTitulo;
	}

	public Midia getSomSubtitulo() {
		return somSubtitulo;
	}
}
