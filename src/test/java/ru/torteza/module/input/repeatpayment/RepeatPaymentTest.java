/*
 * Sets up a form file for service 7007 in the forms directory and puts a last payment and a last
 * pack for that service in the shared session. It then checks what the repeat module's createSSD
 * returns, first with that payment and then without it. The session is a process-wide singleton,
 * so the finally block clears both fields and deletes the form, and later tests start with
 * neither.
 */
package ru.torteza.module.input.repeatpayment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.module.ResourcePaths;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.service.Service;

/**
 * J24: repeating the last payment opens the sum screen that the last service's form describes;
 * with no last payment in the session the repeat cannot start.
 */
class RepeatPaymentTest {

    @Test
    void lastPaymentsFormGivesTheSumScreen(@TempDir Path dir) throws Exception {
        // Each property is set only when it is absent, so a value from the build or from an
        // earlier test in the same JVM is kept, and ResourcePaths resolves against that value.
        if (System.getProperty("app.home") == null) {
            System.setProperty("app.home", dir.toString());
        }
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        File forms = ResourcePaths.getFormsDir();
        // made records whether this test created the directory; cleanup removes the directory and
        // its parent only in that case, so an existing forms tree is left alone.
        boolean made = forms.mkdirs();
        File form = new File(forms, "7007.xml");
        // The form's sum attribute is the value the test expects back as the sum screen type.
        Files.writeString(form.toPath(), "<form service-id='7007' sum='commission'><text-field id='id1' title='Account'"
                + " max-len='10' keyboard='digital'><verify><rule regex='\\d+'/></verify></text-field></form>");
        Session session = Session.getInstance();
        try {
            Service service = new Service(7007);
            service.setCode(7007);
            service.setProviderType(ProviderType.UniversalProvider);
            Operation last = new Operation();
            last.setService(service);
            Pack pack = new Pack();
            pack.setService(service);
            session.setLastPayment(last);
            session.setLastPack(pack);
            Environment env = new Environment();
            env.setLocale(Locale.ENGLISH);
            // The module is built with a null context; the test reaches only createSSD.
            RepeatPaymentModule repeat = new RepeatPaymentModule(null);

            assertEquals("commission", repeat.createSSD(env).getType());
            session.setLastPayment(null);
            // With the last payment cleared, the same call must throw; any RuntimeException
            // subclass satisfies the check.
            assertThrows(RuntimeException.class, () -> repeat.createSSD(env));
        } finally {
            session.setLastPayment(null);
            session.setLastPack(null);
            form.delete();
            if (made) {
                forms.delete();
                // File.delete removes only empty directories, so a parent that holds anything else
                // stays.
                forms.getParentFile().delete();
            }
        }
    }
}
