/*
 * Describes a deal among factions that is sent to clients inside pact messages; toString builds
 * text such as "Deal 0 between Emperor Harkonnen :" followed by a newline and the deal text.
 */
package rendavex;

import java.io.Serializable;

/** Pacto entre las facciones de quienes, aprobado por las de aceptado */
public class Pacto implements Serializable {

	public String texto;
	public boolean quienes[];
	public int id;
	public boolean aceptado[];

	public Pacto( String texto, boolean quienes[], int id) {
		this.texto = texto;
		this.quienes = quienes;
		this.id = id;
		// Holds one approval flag for each faction index 0-5, all false at the start.
		aceptado = new boolean[ 6];
	}

	public String toString() {
		StringBuffer sb = new StringBuffer( "Deal " + id + " between");

		for ( int i=0; i<6; i++)
			if ( quienes[ i])
				sb.append( " " + Mensaje.nombreFaccion[ i]);

		sb.append( " :\n" + texto);
		return sb.toString();
	}
}
