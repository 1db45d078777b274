/*
 * Maps numeric module codes to named profiles; LER covers both 1 and 2.
 */
package br.gov.ce.seduc.luzdosaber.model;

public enum Perfil {
	// Ler: módulos 1 e 2
	LER("Ler", 1, 2),
	// Começar: aprendendo a usar o computador
	COMECAR("Comecar", 3),
	CIRCULO_CULTURA("Circulos_de_cultura", 4),
	KARAOKE("Karaoke", 5);

	private String name;
	private Integer[] values;

	private Perfil(String name, Integer... values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * Scans every code of every profile; 4 gives CIRCULO_CULTURA, while an unknown code or null
	 * gives null.
	 */
	public static Perfil getByValue(Integer value) {
		for (Perfil p : values()) {
			for (Integer v : p.values) {
				if (v.equals(value)) {
					return p;
				}
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}
}
