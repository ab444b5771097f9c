package pl.renrovel.jatrax_kt_mobile.activities;

import android.content.Context;
import android.content.SharedPreferences;
import app.ui.KioskScreen;
import app.ui.AppSettings;
import app.ui.LogFiles;
import app.ui.DataCodec;
import app.ui.MessageQueue;
import app.ui.SmartCardReader;
import app.ui.CipherHelper;
import app.ui.AppHelper;

import j$.util.DesugarTimeZone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.ccid.CCIDException;

/**
 * Screen that reads a driver card through cardReader, writes it as an encrypted .ddd file, then
 * queues that file for upload.
 */
public class Main_Activity extends BaseClass implements KioskScreen {
    public MainActivityTask backgroundTask;
	public AppHelper logger;
	public static volatile boolean fragmentDetachGuard=false;
	public final String sessionId = UUID.randomUUID().toString();
	public String cardFilePrefix;
	public boolean autoSave;
	public SmartCardReader cardReader;
	public volatile boolean cancelRequested =false;
	public volatile int navigationState =0;

	/**
	 * Status codes passed to sendDddStatus. During a read, only dddReadStart, dddProgress,
	 * dddRFinish and dddReadStop are sent.
	 */
	public enum dddMSG {
		dddReaderConn,
		dddReaderDisc,
		dddConnecting,
		dddReadStart,
		dddReadStop,
		dddFinishing,
		dddRFinish,
		dddProgress,
		dddError
	}

	public final void readDDDDriverCard() throws CCIDException {
    	// Sent only from the finally block, when the read was cancelled.
    	dddMSG dddMsg=dddMSG.dddReadStop;
		dddMSG dddProgress=dddMSG.dddProgress;
		cancelRequested =false;
		navigationState =0;
    	try {
			fragmentDetachGuard=true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				cardReader.setMode(2);
			} catch (CCIDException ex) {
				// A failure that has a cause with a message is reported as "not a tachograph
				// card". Any other failure is rethrown unchanged.
				if(ex.getCause()!=null && ex.getCause().getMessage()!=null){
					throw new CCIDException(this.getString(R.string.ddd_not_tacho_card));
				} else {
					throw ex;
				}
			}
			sendDddStatus(dddMSG.dddReadStart,"");
			//Read EF_ICC
			SmartCardReader.ApduResponse
					sr = cardReader.readBinary(0x0002, 25, false);
			// navigationState counts finished steps. The sixteen reads plus setTimestamp make the
			// last progress value 17.
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				// The response just read is not saved. The finally block then turns this return
				// into a "reading cancelled" exception.
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			//Read EF_IC
			sr = cardReader.readBinary(0x0005, 8, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			// EF_ICC and EF_IC are read before this call and the rest after it. The flag given to
			// saveToStream always matches the one given to readBinary.
			cardReader.selectTachoApp();
			// Read EF_Application_Identification
			sr = cardReader.readBinary(0x0501, 10, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			final byte cardType=sr.data[0];
			final byte[] appIdentification = sr.data;
			// Read EF_Card_Certificate, C100: 194 bytes
			sr = cardReader.readBinary(0xC100, 194, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			// Read EF_CA_Certificate, C108: 194 bytes
			sr = cardReader.readBinary(0xC108, 194, false);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,false);
			// The card type is checked only after both certificates are read, so those two reads
			// happen even for a card that gets rejected.
			if(cardType!=0x01){
				throw new CCIDException(this.getString(R.string.ddd_unsupported_card));
			}
			int	Num_Of_CardVehicleRecords = (appIdentification[3] & 0xFF);//循环数量
			int	Num_Of_CardCardPlaceRecords = (appIdentification[4] & 0xFF);//循环数量

			// This is a big-endian 16-bit value from bytes 5 and 6. For example, 0x01 and 0x2C
			// give 300, so the 0x0504 read below asks for 304 bytes.
			int switchPlace = ((appIdentification[5] & 0xFF)<<8) + (appIdentification[6] & 0xFF);
			int switchEvent = ((appIdentification[7] & 0xFF)<<8) + (appIdentification[8] & 0xFF);
			int	Num_Of_CardSpecificConditionRecords = (appIdentification[9] & 0xFF);//循环数量


			// Read EF_Identification, 0520: 143 bytes
			sr = cardReader.readBinary(0x0520, 143, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			SmartCardReader.ExtendedDeviceInfo edi=new SmartCardReader.ExtendedDeviceInfo(sr.data, cardType);

			StringBuilder  sbDriver = new StringBuilder();
			// Card holder part of the identification record: 78 bytes from offset 65
			byte[] identData = sr.data;
			byte[] holderData;
			if (identData == null) {
				holderData = null;
			} else {
				holderData = new byte[78];
				// This needs at least 143 bytes of data. A shorter response makes arraycopy throw.
				System.arraycopy(identData, 65, holderData, 0, 78);
			}
			final SmartCardReader.DeviceInfo di = new SmartCardReader.DeviceInfo(holderData);
			if (di.identity.firstName.length() > 0) {
				sbDriver.append(fileNamePart(di.identity.firstName.substring(0, 1)).concat("_"));
			}
			if (di.identity.lastName.length() > 0) {
				sbDriver.append(fileNamePart(di.identity.lastName).concat("_"));
			}
			sbDriver.append(fileNamePart(edi.identity.lastName).concat(".ddd"));

			// Read
			sr = cardReader.readBinary(0x0521, 53, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			// Read
			sr = cardReader.readBinary(0x0502, Num_Of_CardVehicleRecords*24*6, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);

			// Read
			sr = cardReader.readBinary(0x0503,  Num_Of_CardCardPlaceRecords*24*2, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0504,  switchPlace +4, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0505,  switchEvent * 31 +2, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0506,  Num_Of_CardSpecificConditionRecords*10 +1, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0507,  19, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0508,  46, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			// Read
			sr = cardReader.readBinary(0x0522,  280, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);
			sr = cardReader.readBinary(0x050E,  4, true);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));
			if(cancelRequested){
				return;
			}
			cardReader.saveToStream(baos,sr,true);


    		// Set DateTimes for files
			Date utcDt = Calendar.getInstance(DesugarTimeZone.getTimeZone("UTC")).getTime();
			// The name becomes "C_" + yyyyMMdd_HHmm + "_" + first initial + "_" + last name + "_"
			// + the edi last name + ".ddd". The formatter uses the device's default time zone.
			sbDriver.insert(0,"C_".concat(new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(utcDt)).concat("_"));
			long dttm=logger.toServerTime(System.currentTimeMillis());
			// The cast keeps only the low 32 bits of dttm.
			int iTimeStamp = (int) dttm;
			byte[] byteWriteData=new byte[4];
			// Timestamp as four big-endian bytes
			byteWriteData[0]=(byte) ((iTimeStamp & 0xFF000000)>>24 & 0xFF);
			byteWriteData[1]=(byte) ((iTimeStamp & 0x00FF0000)>>16 & 0xFF);
			byteWriteData[2]=(byte) ((iTimeStamp & 0x0000FF00)>>8 & 0xFF);
			byteWriteData[3]=(byte) (iTimeStamp & 0x000000FF & 0xFF);

			cardReader.setTimestamp(byteWriteData);
			navigationState++;
			sendDddStatus(dddProgress, String.valueOf(navigationState));

			try (ByteArrayOutputStream baos_encr = new ByteArrayOutputStream()) {
				BigInteger rsaModulus;
				BigInteger rsaExponent;

				rsaModulus= new BigInteger("e0f16d4915af492f20dcdb8a587ce50d8ca14684c5ff7b65e000d9c32e53c8279592030f0bc199abbec7b4bb8d5a199d7a374a67c201079a2c8b862592657a827d8645c3e945cccac4f8b13115272a88fda876d0aa8ddace4ad1f1ba8aa1fd494fe0b28a61305e92da963ad8f203eddb25ac23c141713180292066f2a9f24f9f",16);
				rsaExponent= new BigInteger("10001",16);
				CipherHelper ch=new CipherHelper();
				ch.generateAesKey();
				//Compress stream with Zlib
				ByteArrayOutputStream zlib_Compress=cardReader.compressZlib(baos.toByteArray());
				if(zlib_Compress==null){
					LogFiles.logMessage("(readDDDDriverCard) zlib_Compress == null", null);
					throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
				}
				//Store zlib Compressed file size to last bytes
				int zlib_Compress_size=zlib_Compress.size();
				//AES encrypt zlib_Compress stream to baos_encr
				ch.encryptAesStream(zlib_Compress,baos_encr);
				//Clear zlib_Compress stream
				zlib_Compress.reset();
				//Convert Aes key to RSA encrypted bytes array
				ch.encryptRsa(baos_encr,rsaModulus,rsaExponent);
				//Convert zlib_Compress size to 4 bytes
				//Prepare buffer for writing
				ByteBuffer byteBuffer = ByteBuffer.allocate(4);
				// The compressed size goes last, low byte first. For example, 300 is written as 2C
				// 01 00 00.
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.putInt(zlib_Compress_size);
				baos_encr.write(byteBuffer.array());
				//Prepare directory for DDD data
				String filePath = LogFiles.internalDir +
						AtraxKT.apiClient +
						"usr_data" +
						AtraxKT.apiClient +
						AtraxKT.lastUploadCheckTime.getSettings().login +
						AtraxKT.apiClient +
						"ddd_files";
				// File name
				String fname =  sbDriver.toString();
				// Only when this key exists is the file saved, the preferences updated and the
				// upload queued. dddRFinish is sent either way.
				if(appConfig.hasKey(filePath)) {
					filePath = filePath + AtraxKT.apiClient + fname;
					if(!ch.saveToFile(baos_encr, filePath)) {
						throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
					}
					long sDttm=logger.toServerTime(utcDt.getTime());

					String driDriverName=di.identity.firstName.concat(" ").concat(di.identity.lastName);
					AppSettings settings = AtraxKT.lastUploadCheckTime.getSettings();
					SharedPreferences sp = this.getSharedPreferences(settings.withConfigSuffix(settings.login), Context.MODE_PRIVATE);
					DataCodec dataCodec = new DataCodec(4);
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("ddd_lastRead", sDttm);
					editor.putString("ddd_lastDriver", dataCodec.encode(driDriverName));
					editor.apply();
					// The file is queued only after saveToFile has succeeded.
					MessageQueue.InstanceHolder.INSTANCE.enqueueFile(AtraxKT.lastUploadCheckTime, dttm, fname, filePath);
				}
				sendDddStatus(dddMSG.dddRFinish, fname);
			} catch (GeneralSecurityException | IOException e) {
				LogFiles.logMessage("(readDDDDriverCard) ", e);
				throw new CCIDException(this.getString(R.string.ddd_cannot_write_DDD_file));
			}

		} finally {
			// This runs on every exit, including cancel and failure.
			startBackgroundTask();
			fragmentDetachGuard=false;
			if(cancelRequested){
				sendDddStatus(dddMsg, "");
				// Throwing here replaces any exception already on its way out. It also throws when
				// the file has already been written.
				throw new CCIDException(this.getString(R.string.ddd_reading_canceled));
			}
		}

	}

	/**
	 * Replaces '/', '\' and NUL so that a name part cannot add a path level to the file name.
	 */
	private static String fileNamePart(String part) {
		return part.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}



}
