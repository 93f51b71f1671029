/*
 * Renders the current operation's receipt, writes its first page to an HTML file under the
 * application home and emails it as an attachment. showEmailScreen stores the context, device type
 * and operation on the instance returned by getInstance, loads the "begin" screen of the email
 * scenario and shows it with a CheckMailListener. On a "next" action the listener renders the
 * check, builds the message and sends it, reading the operation and device type through its
 * enclosing CheckMailer. Mail settings come from the Auth reference's settings text, or from
 * mail-server.properties when that text is absent or blank.
 */
package ru.torteza.module.receipt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.checkadv.CheckAdvSelector;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.module.input.template.ScenarioLoader;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * Отправка чеков по электронной почте
 */
public final class CheckMailer {

    private AppContext appContext;
    private DeviceType deviceType;
    private Operation operation;
    private Logger logger = Logger.getLogger("print");

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    private static synchronized CheckMailer getInstance() {
        if (instance == null) {
            instance = new CheckMailer();
        }
        return instance;
    }

    /**
     * Checks run in order and the first match wins. A null dialog setting always allows printing.
     * Otherwise bit 512 of the operation flags forbids it. Example: dialog false, paper
     * requirement 1 and the printer reporting paper end gives true. Dialog false with no printer
     * error gives false.
     */
    private static boolean isPrintAllowed(Operation op, Service srv, PrinterStatus ps) {
        if (srv.getPrintCheckDialog() == null) {
            return true;
        }
        if ((op.getFlags() & 512) > 0) {
            return false;
        }
        if (!srv.getPrintCheckDialog() && srv.getPaperRequire() == 1 && (ps.isError() || ps.isPaperEnd())) {
            return true;
        }
        if (srv.getPrintCheckDialog()) {
            return true;
        }
        return false;
    }

    private void showEmailScreen(Environment env, AppContext context, DeviceType dt, Operation op) {

        try {

            // These values are read later by the listener when the user confirms, not during this
            // call.
            getInstance().appContext = context;
            getInstance().deviceType = dt;
            getInstance().operation = op;

            Map<String, ButtonInit> btns = null;
            ScenarioLoader apv = new ScenarioLoader("templates/email");
            Scenario s = apv.loadScenario(env.getLocale());
            AdvancedScreenDescription asd = s.getScreenById("begin");
            ScreenDescription sd = asd.getDescription();

            // Each scenario action becomes a button keyed by its action type and titled with the
            // action's title, so a duplicate type keeps only the last title.
            btns = new HashMap<>();

            for (Action a : asd.getActionMap().getActions()) {
                btns.put(a.getType(), new ButtonInit(a.getTitle()));
            }

            sd.setButtons(btns);

            ScreenActionHandler listener = new CheckMailListener(appContext);
            listener.init(env);

            // An unknown screen type throws InitException. The catch below only logs its message,
            // so nothing is shown.
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            if (cs == null) {
                throw new InitException("Can't get screen type: " + sd.getType());
            }

            cs.setListener(listener);
            cs.init(ScreenHelper.processBack(sd, true, false), InputScreenHelper.createScreenInit(env, null));
            appContext.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (Exception ex) {
            Logger.getLogger("print").error(ex.getMessage());
        }

    }

    final class CheckMailListener extends ScreenActionHandler {

        public CheckMailListener(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> data, Runnable filler) {

            // Only the "next" action sends. Every other action is ignored here.
            if (ActionType.isNext(action)) {
                // The screen data must hold a String under "email". It is trimmed later, when the
                // recipient address is built.
                String email = (String) data.get("email");
                sendCheckByEmail(email);
            }
        }

        private Properties loadMailProperties(Auth mailAuth) throws Exception {

            Properties mailProperties = new Properties();
            StringReader reader = null;
            // The file is opened before the source is chosen. If it can't be opened, the error is
            // logged and an empty Properties is returned, whichever source was chosen.
            try (FileInputStream is = new FileInputStream(PathUtils.getAppHome() + "/" + "resources" + "/" + "mail-server.properties");) {
                reader = mailAuth == null || mailAuth.getEmailSettings() == null ? null : new StringReader(mailAuth.getEmailSettings());
                // Settings text that is null, empty or only whitespace falls back to the file. Any
                // other text is parsed in properties format.
                if (mailAuth == null || mailAuth.getEmailSettings() == null || mailAuth.getEmailSettings().trim().isEmpty()) {
                    mailProperties.load(is);
                } else {
                    mailProperties.load(reader);
                }
            } catch (Exception e) {
                CheckMailer.this.logger.error(e.getMessage(), e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return mailProperties;
        }

        private void sendCheckByEmail(String mailTo) {

            Auth mailAuth = null;
            Point point = null;
            // If the reference lookup fails, both values stay null. A null Auth later stops the
            // send with an exception that is caught and logged.
            try {
                mailAuth = ReferenceManager.getInstance().getAuth();
                point = ReferenceManager.getInstance().getPoint();
            } catch (ReferenceException ex) {
                CheckMailer.this.logger.error("Ошибка получения параметров авторизации почты", ex);
            }

            RenderData rd = new RenderData();
            CheckAdv adv = CheckAdvSelector.selectAdv(CheckMailer.this.operation.getService().getId());

            if (CheckMailer.this.operation.getService() != null) {
                rd.setAdvertisement(adv == null ? null : adv.getContent());
            }
            rd.setRenderName(CheckMailer.this.operation.getService().getCheckRender());
            // The render is chosen by device type, the service's check render name and the
            // operation locale.
            OperationRender render = RenderFactory.createOperationRender(CheckMailer.this.deviceType, rd.getRenderName(), CheckMailer.this.operation.getLocale());

            CheckMailer.this.logger.info("Пробую рендерить чек");
            String[] content = render.process(CheckMailer.this.operation, rd);
            // A null or zero-length render result ends the send before any file is written.
            if (content == null || content != null && content.length == 0) {
                CheckMailer.this.logger.info("Архив пустой. Отправлять нечего");
                return;
            }
            File fileForSend;
            PrintWriter writer = null;

            // check.html is rewritten for every send, and only the first rendered
            // page goes into it.
            fileForSend = new File(PathUtils.getAppHome() + File.separator + "templates" + File.separator + "check.html");
            try {
                writer = new PrintWriter(fileForSend);
                writer.write(content[0]);
            } catch (FileNotFoundException ex) {
                CheckMailer.this.logger.error(ex, ex);
            } finally {
                try {
                    // A null writer means the file could not be opened. Returning here skips
                    // mailing, so no attachment is sent that is stale or missing.
                    if (writer != null) {
                        writer.close();
                    } else {
                        CheckMailer.this.logger.error("Can't open check.html. Print writer is null.");
                        return;
                    }
                } catch (Exception ex) {
                    CheckMailer.this.logger.error(ex, ex);
                }
            }

            // The size is integer-divided into kilobytes, so a 3000-byte file logs as 2 Kb.
            CheckMailer.this.logger.info("Файл для загрузки: " + fileForSend + ", размер=" + (fileForSend.length() / 1024) + " Kb");

            CheckMailer.this.logger.info("Пробую отправить");

            try {
                // The authenticator is built before the null check on Auth below, but it only
                // reads Auth when JavaMail asks for credentials.
                Authenticator authenticator = CheckMailer.this.new MailAuthenticator(mailAuth);
                Properties config = loadMailProperties(mailAuth);
                // getDefaultInstance returns the process-wide default session, created from the
                // properties and authenticator of its first call. Later calls reuse that session.
                Session session = Session.getDefaultInstance(config, authenticator);
                MimeMessage mailMessage = new MimeMessage(session);

                String mailFrom = config.getProperty("mail.from");
                if (mailAuth == null) {
                    throw new Exception("Empty mail authentication options");
                }
                // The sender is the mail.from property when present, otherwise the Auth user name.
                mailMessage.setFrom(new InternetAddress(mailFrom != null ? mailFrom : mailAuth.getUser()));
                InternetAddress mailRecipient = new InternetAddress(mailTo.trim());
                mailMessage.setRecipient(Message.RecipientType.TO, mailRecipient);
                mailMessage.setSubject("Чек платежа", "utf-8");
                Multipart mailBody = new MimeMultipart();
                BodyPart bp1 = new MimeBodyPart();
                DataSource ds = new FileDataSource(fileForSend);
                DataHandler dh = new DataHandler(ds);
                bp1.setDataHandler(dh);
                // The attachment is named after the point id. With point id 17 it becomes
                // check_17.html.
                bp1.setFileName("check_" + point.getId() + ".html");
                mailBody.addBodyPart(bp1);
                mailMessage.setContent(mailBody);
                // Up to five attempts, logged as 0 to 4. Each failed attempt blocks this thread
                // for 20 seconds, including the last one before the final exception. The whole
                // loop can take about 100 seconds.
                for (int i = 0; i < 5; i++) {
                    CheckMailer.this.logger.info("Попытка отсылки почты № " + i);
                    try {
                        Transport.send(mailMessage);
                        CheckMailer.this.logger.info("Успешно отправлено");
                        break;
                    } catch (MessagingException ex) {
                        CheckMailer.this.logger.error("Неудачная попытка отсылки", ex);
                        ThreadUtil.sleep(20000L);
                        if (i == 4) {
                            // Thrown only after the fifth failure. It reaches the outer catch,
                            // which logs it, so callers never see the failure.
                            throw new Exception("Failed to send mail");
                        }
                    }
                }
            } catch (Exception ex) {
                CheckMailer.this.logger.error("Ошибка при отправке логов", ex);
            }
        }
    }

    /**
     * Supplies the Auth user name and password each time the mail session requests credentials. A
     * null Auth would fail at that point.
     */
    final class MailAuthenticator extends Authenticator {

        private Auth auth;

        public MailAuthenticator(Auth auth) {
            this.auth = auth;
        }

        @Override
        protected final PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.auth.getUser(), this.auth.getPassword());
        }
    }
    /**
     * Lazily created by getInstance and shared by every call that goes through it.
     */
    private static CheckMailer instance;
}
