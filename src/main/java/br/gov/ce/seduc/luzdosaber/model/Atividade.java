/*
 * Maps a tb_aula_modelo_estrutura row: one element of an AulaModelo with its text value, position
 * and up to four optional tb_midia links for sound, image, video and XML. Only the parent and the
 * media links have setters, so id, estruturaModelo, valor and ordem are only read as loaded.
 */
package br.gov.ce.seduc.luzdosaber.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tb_aula_modelo_estrutura")
public class Atividade {

	@Id
	@Column(name = "cd_aula_modelo_estrutura")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "cd_aula_modelo")
	private AulaModelo aulaModelo;

	@Column(name = "cd_estrutura_modelo")
	private Integer estruturaModelo;

	@Column(name = "ds_valor")
	private String valor;

	@Column(name = "nr_ordem")
	private Integer ordem;

	/**
	 * Each media column is a separate many-to-one join, and a null column leaves its field null.
	 */
	@ManyToOne
	@JoinColumn(name = "cd_midia_som")
	private Midia som;

	@ManyToOne
	@JoinColumn(name = "cd_midia_imagem")
	private Midia imagem;

	@ManyToOne
	@JoinColumn(name = "cd_midia_video")
	private Midia video;

	@ManyToOne
	@JoinColumn(name = "cd_midia_xml")
	private Midia xml;

	public AulaModelo getAulaModelo() {
		return aulaModelo;
	}

	public void setAulaModelo(AulaModelo aulaModelo) {
		this.aulaModelo = aulaModelo;
	}

	public Integer getEstruturaModelo() {
		return estruturaModelo;
	}

	public String getValor() {
		return valor;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public Midia getSom() {
		return som;
	}

	public void setSom(Midia som) {
		this.som = som;
	}

	public Midia getImagem() {
		return imagem;
	}

	public void setImagem(Midia imagem) {
		this.imagem = imagem;
	}

	public Midia getVideo() {
		return video;
	}

	public void setVideo(Midia video) {
		this.video = video;
	}

	public Midia getXml() {
		return xml;
	}

	public void setXml(Midia xml) {
		this.xml = xml;
	}
}
