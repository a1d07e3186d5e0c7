/*
 * Because the ordinal is what is sent, inserting or reordering constants changes the meaning of
 * values.
 */
package mono.android;

/**
 * Why the host turned custom controls off. The IDE receives the ordinal.
 */
public enum DisableCustomControlsReason {
	LIBRARY_NOT_FOUND,
	COULDNT_LOAD_LIBRARY,
	NO_ASSEMBLY_LIST,
	CORLIB_OUT_OF_SYNC,
	COULDNT_INITIALIZE_LIBRARY,
}
