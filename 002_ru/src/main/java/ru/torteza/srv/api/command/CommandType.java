/*
 * Lists the command kinds as an XML enum. With no explicit values, JAXB writes each constant's
 * name, so renaming a constant changes what the XML carries.
 */
package ru.torteza.srv.api.command;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommandType {

    Reboot,
    SendLog,
    SendAllLog,
    JavaLog,
    ExecuteCmd,
    CheckDisk,
    ClearUpdate,
    SendHardwareInfo,
    PowerOff,
    SendSms,
    SendScreenShot,
    SendScreenShots,
    Processes,
    UpdateFirmware,
    ExecuteUSSD,
    ChangePS,
    SendEcardData,
    SendNetStat,
    PrintZReportsMem,
    SendScreenShotService,
    InstallUniteller,
    SendUnitellerSystemId,
    CreateZReport
    ;
}
