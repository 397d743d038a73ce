package rendavex;

import java.io.Serializable;

/** Mensaje que viaja serializado entre el servidor y los clientes */
public abstract class Mensaje implements Serializable {

	// en el orden de Semaforo.lideres
	public static final String nombreFaccion[] = {
		"Emperor",
		"Fremen",
		"Atreides",
		"Harkonnen",
		"Guild",
		"Bene Gesserit"
	};
}
