/*
 * Stand-in for the DAQ's native library libDaqService.so, which this machine lacks.
 * It answers DaqService's two native methods from the state that the stand-in DAQ
 * programs (stubs/daq) keep in /var/lib/daq-standin.
 */
#include <jni.h>
#include <stdio.h>

static int readState(const char *name) {
	char path[256];
	int value = 0;
	snprintf(path, sizeof path, "/var/lib/daq-standin/%s", name);
	FILE *f = fopen(path, "r");
	if (f != NULL) {
		if (fscanf(f, "%d", &value) != 1)
			value = 0;
		fclose(f);
	}
	return value;
}

JNIEXPORT jint JNICALL
Java_uk_ac_belveno_ph_hep_service_DaqService_getCurrentRun(JNIEnv *env, jobject self) {
	return readState("run_number");
}

JNIEXPORT jboolean JNICALL
Java_uk_ac_belveno_ph_hep_service_DaqService_isDaqBusy(JNIEnv *env, jobject self) {
	return readState("busy") ? JNI_TRUE : JNI_FALSE;
}
