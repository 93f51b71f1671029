/*
 * Maps each one-byte record type code in a Leokas report file to a named constant, and turns a raw
 * code back into its constant. `ZReportParser` reads the code from the second byte of each record
 * header and uses the constant to decide how to interpret the record body.
 */
package ru.torteza.hardware.device.print.kkm.leokas.reports;

public enum RecordType {

	Empty(0xFF),
	Service(0x00),
	ArtDep(0x01),
	ArtGrp(0x02),
	ArtCode(0x03),
	ArtAddName(0x04),
	ArtData(0x05),
	Prod(0x06),
	Opl(0x07),
	QRCode(0x08),
	BARCode(0x09),
	InOut(0x0A),
	Void(0x0B),
	TextCommChk(0x0C),
	TextCommChkEx(0x0D),
	BinComm(0x0E),
	Prom(0x0F),
	Nac(0x10),
	EndChk(0x11),
	Mac(0x12),
	Smen(0x13),
	CnfZfpn(0x20),
	CnfTax(0x21),
	CnfPay(0x22),
	CnfFuelName(0x23),
	CnfHeader(0x24),
	CnfOper(0x25),
	CnfSbr(0x26),
	CnfFtr(0x27),
	CnfAdv(0x28),
	DpsMsgCnf(0x30),
	DpsMsgCfg(0x31),
	DpsMsgTxt(0x32),
	DpsPersonal(0x33),
	CnfFuelChnl(0x35),
	CnfFuelTank(0x36),
	CnfFuelStation(0x37),
	FuelPostPayStart(0x40),
	FuelPostPayEnd(0x41),
	FuelPrePayStart(0x42),
	FuelPrePayRet(0x43),
	FuelTankSetVolume(0x44),
	FuelTankAddVolume(0x45),
	FuelPostPayTech(0x46),
	FuelTechStart(0x47),
	StatTaxSum(0x50),
	StatTypeOplSum(0x51),
	StatTypeOplIO(0x52),
	StatChkCount(0x53),
	StatFuel(0x54),
	StatFuelTypeOpl(0x55),
	StatFuelBalance(0x56),
	ZRep(0x59),
	TermInf1(0x60),
	TermInf2(0x61),
	TermInf3(0x62),
	CnfTaxSbrConst(0x71),
	StatQuant(0x72),
	AddInfo(0x73),
	AddName(0x74),
	CnfPtks(0x75),
	Ptks(0x76),
	Recipient(0x77),
	RecpData(0x78),
	RecpAdd(0x79),
	StatPtks(0x7A),
	;

	/**
	 * Code as it appears in the record header. Each constant has a distinct value in the range
	 * 0x00 to 0xFF.
	 */
	private final int code;

	private RecordType(int code) {
		this.code = code;
	}

	public final int getCode(){
		return code;
	}

	/**
	 * Linear search over all constants. An unknown code throws `IllegalArgumentException` with the
	 * code printed in hex, for example `0x34` gives "invalid report type with code 34".
	 * `readRecords` does not catch this, so one unknown record type aborts the whole parse.
	 */
	public static RecordType toRecordType(int code){
		for (RecordType rt: RecordType.values()) {
			if(code == rt.getCode()){
				return rt;
			}
		}
		throw new IllegalArgumentException(String.format("invalid report type with code %02x", code));
	}

}
