// Stand-in for the payments SDK's SecurityIncidentService (com.sylatix.mpsdk, served by no registry).
// The SDK hands it to the engine, which only keeps it.
package com.sylatix.mpsdk.componentinterface;

public interface SecurityIncidentService {
}
