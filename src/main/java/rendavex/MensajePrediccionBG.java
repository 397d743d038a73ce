package rendavex;

/** Prediccion de Bene Gesserit: faccion ganadora y turno */
public class MensajePrediccionBG extends Mensaje {

	public byte faccion;
	public byte turno;

	public MensajePrediccionBG( byte faccion, byte turno) {
		this.faccion = faccion;
		this.turno = turno;
	}
}
