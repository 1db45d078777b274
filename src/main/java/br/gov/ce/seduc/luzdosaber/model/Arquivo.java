package br.gov.ce.seduc.luzdosaber.model;

// uma mídia e o seu arquivo em base64, como vão no arquivo exportado
public class Arquivo {

	private Midia midia = new Midia();
	private String dado;

	public Midia getMidia() {
		return midia;
	}

	public void setMidia(Midia midia) {
		this.midia = midia;
	}

	public String getDado() {
		return dado;
	}

	public void setDado(String dado) {
		this.dado = dado;
	}
}
