package rendavex;

/** Propuesta de pacto a las facciones de quienes */
public class MensajePacto extends Mensaje {

	public String texto;
	public boolean quienes[];

	public MensajePacto( String texto, boolean quienes[]) {
		this.texto = texto;
		this.quienes = quienes;
	}
}
