/*
 * Gives each media type its storage folder and file extension. A file path is root, then folder,
 * id and extension, so VIDEO with id 3 gives video/3.flv.
 */
package br.gov.ce.seduc.luzdosaber.util;

// o ordinal é o código gravado em tb_midia.cd_tipo_midia
public enum TipoMidia {
	IMAGEM("imagem/", ".jpg"),
	SOM("som/", ".mp3"),
	VIDEO("video/", ".flv"),
	XML("xml/", ".xml"),
	YOUTUBE("youtube/", ".txt");

	private String path;
	private String extensao;

	private TipoMidia(String path, String extensao) {
		this.path = path;
		this.extensao = extensao;
	}

	public String getPath() {
		return path;
	}

	public String getExtensao() {
		return extensao;
	}
}
