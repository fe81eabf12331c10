/*
 * Stand-in for the savings society's bank server, for running and testing the app on this machine.
 *
 * The bank itself: members, accounts, balances, PINs, keys, billers and loans held in memory,
 * seeded from the plain data file (see seed.txt for its format), and the handling of every request
 * the app sends (the decrypted KEY:VALUE text). Every reply is computed from the request and that
 * state; nothing is canned. The protocol is in the project's shared notes, bank-server.md.
 */
package bankserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

final class Bank {

    // ---- service merchants the app names (ShoppersMobileMoney); billers come from the data file ----
    static final String MPESA_DEPOSIT = "006001015";
    static final String MPESA_WITHDRAW = "006001001";
    static final Map<String, String> AIRTIME = Map.of(
            "CSSAFCOMKE", "Safaricom",
            "CSAIRTELKE", "Airtel",
            "CSORANGEKE", "Telkom");
    static final String MOBILE_LENDING = "MOBILELENDING";

    /** Codes: success as the screens expect them, refusals with a reason in field 3. */
    static final String OK = "OK";
    static final String DONE = "000";
    static final String FIRST_LOGIN = "101";
    static final String WRONG_PIN = "102";
    static final String REFUSED = "091";

    /** Statement rows returned per request. */
    static final int STATEMENT_ROWS = 10;

    // ------------------------------------------------------------------ model

    static final class Member {
        String customerId, firstName, lastName, idNumber, phone, email, memberNo, pin;
        boolean registered, firstLoginDone;
        String key; // the last activation key issued (at a branch or by SMS); null when none
        final List<Account> accounts = new ArrayList<>();
    }

    static final class Account {
        String id, alias, currency;
        BigDecimal balance;
        Member owner;
        final List<Transaction> txns = new ArrayList<>();

        String label() {
            return alias == null || alias.isEmpty() ? id : alias;
        }
    }

    /** A line of an account's history; amount negative for debits. */
    record Transaction(String date, String description, BigDecimal amount) {
    }

    static final class Biller {
        String name;
        boolean plainFormat; // GOtv style: number|name|due|date instead of K|..|N|..|A|..|D|..
        final Map<String, Bill> bills = new LinkedHashMap<>();
    }

    static final class Bill {
        String number, name, dueDate;
        BigDecimal due;
    }

    static final class Product {
        String code, name;
        BigDecimal interestPct, feePct, multiplier, max;
        int termMonths;
        boolean isDefault;
    }

    static final class Loan {
        String account;
        Member owner;
        Product product;
        BigDecimal principal, balance;
        String opened;
    }

    /** Thrown to refuse a request: the code and the human reason for field 3. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code, String reason) {
            super(reason, null, false, false);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ state

    String bankId = "";
    String bankName = "SACCO";
    String country = "KENYA";
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Biller> billers = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Loan> loans = new LinkedHashMap<>();
    final List<BankServer.Instruction> stopCheques = new ArrayList<>();
    final List<BankServer.Instruction> standingOrders = new ArrayList<>();
    private final Map<String, Integer> refCounters = new HashMap<>();
    private int loanSeq;
    private final SecureRandom random = new SecureRandom();
    private final Consumer<BankServer.Sms> smsSink;

    Bank(Consumer<BankServer.Sms> smsSink) {
        this.smsSink = smsSink;
    }

    // ------------------------------------------------------------------ seed file

    /** Reads the data file: '|'-separated records, one a line; '#' starts a comment line. */
    void load(Reader in) throws IOException {
        BufferedReader r = new BufferedReader(in);
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                throw new IOException("data file line " + n + ": " + e.getMessage() + " in: " + line, e);
            }
        }
    }

    private void loadRecord(String[] f) {
        switch (f[0].toLowerCase(Locale.ROOT)) {
            case "bank":
                need(f, 4);
                bankId = f[1];
                bankName = f[2];
                country = f[3];
                break;
            case "member": {
                need(f, 12);
                Member m = new Member();
                m.customerId = f[1];
                m.firstName = f[2];
                m.lastName = f[3];
                m.idNumber = f[4];
                m.phone = normalizePhone(f[5]);
                m.email = f[6];
                m.memberNo = f[7];
                m.pin = f[8];
                m.registered = yes(f[9]);
                m.firstLoginDone = yes(f[10]);
                m.key = f[11].isEmpty() ? null : f[11];
                if (members.put(m.customerId, m) != null) {
                    throw new IllegalArgumentException("duplicate member " + m.customerId);
                }
                break;
            }
            case "account": {
                need(f, 6);
                Account a = new Account();
                a.id = f[1];
                a.alias = f[2];
                a.owner = member(f[3]);
                a.currency = f[4];
                a.balance = money(f[5]);
                if (a.id.contains("-") || a.alias.contains("-") || a.alias.contains(",")) {
                    throw new IllegalArgumentException("account ids and aliases may not hold '-' or ','");
                }
                if (accounts.put(a.id, a) != null) {
                    throw new IllegalArgumentException("duplicate account " + a.id);
                }
                a.owner.accounts.add(a);
                break;
            }
            case "txn": {
                need(f, 5);
                Account a = accounts.get(f[1]);
                if (a == null) {
                    throw new IllegalArgumentException("unknown account " + f[1]);
                }
                a.txns.add(new Transaction(f[2], clean(f[3]), money(f[4])));
                break;
            }
            case "biller": {
                need(f, 4);
                Biller b = new Biller();
                b.name = f[2];
                b.plainFormat = f[3].equalsIgnoreCase("P");
                billers.put(f[1], b);
                break;
            }
            case "bill": {
                need(f, 6);
                Biller b = billers.get(f[1]);
                if (b == null) {
                    throw new IllegalArgumentException("unknown biller " + f[1]);
                }
                Bill bill = new Bill();
                bill.number = f[2];
                bill.name = f[3];
                bill.due = money(f[4]);
                bill.dueDate = f[5];
                b.bills.put(bill.number.toUpperCase(Locale.ROOT), bill);
                break;
            }
            case "loanproduct": {
                need(f, 9);
                Product p = new Product();
                p.code = f[1];
                p.name = f[2];
                p.interestPct = new BigDecimal(f[3]);
                p.feePct = new BigDecimal(f[4]);
                p.termMonths = Integer.parseInt(f[5]);
                p.multiplier = new BigDecimal(f[6]);
                p.max = money(f[7]);
                p.isDefault = yes(f[8]);
                products.put(p.code, p);
                break;
            }
            case "loan": {
                need(f, 7);
                Loan l = new Loan();
                l.account = f[1];
                l.owner = member(f[2]);
                l.product = products.get(f[3]);
                if (l.product == null) {
                    throw new IllegalArgumentException("unknown loan product " + f[3]);
                }
                l.principal = money(f[4]);
                l.balance = money(f[5]);
                l.opened = f[6];
                loans.put(l.account, l);
                noteLoanNumber(l.account);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record kind '" + f[0] + "'");
        }
    }

    private static void need(String[] f, int n) {
        if (f.length != n) {
            throw new IllegalArgumentException(f[0] + " needs " + n + " fields, has " + f.length);
        }
    }

    private Member member(String customerId) {
        Member m = members.get(customerId);
        if (m == null) {
            throw new IllegalArgumentException("unknown member " + customerId);
        }
        return m;
    }

    private static boolean yes(String s) {
        return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("true");
    }

    private void noteLoanNumber(String account) {
        String digits = account.replaceAll("\\D", "");
        if (!digits.isEmpty() && digits.length() < 10) {
            loanSeq = Math.max(loanSeq, Integer.parseInt(digits));
        }
    }

    // ------------------------------------------------------------------ requests

    /** Handles one decrypted request and answers the plain reply text. */
    synchronized String handle(String request) {
        Map<String, String> f = pairs(request);
        try {
            String form = f.getOrDefault("FORMID", "");
            switch (form) {
                case "LOGIN":
                    return login(f);
                case "RECREATEKEY":
                    return recreateKey(f);
                case "VERIFYRECREATEKEY":
                    return verifyKey(f);
                case "B-":
                    return bankRequest(f);
                case "M-":
                    return mobileRequest(f);
                default:
                    throw refuse("Unknown request " + form);
            }
        } catch (Refusal r) {
            return reply(r.code, r.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return reply(REFUSED, "The request could not be processed. Please try again later");
        }
    }

    /** KEY:VALUE pairs joined by ':'; the first occurrence of a key wins; values trimmed. */
    static Map<String, String> pairs(String request) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] parts = request.split(":", -1);
        for (int i = 0; i + 1 < parts.length; i += 2) {
            map.putIfAbsent(parts[i].trim().toUpperCase(Locale.ROOT), parts[i + 1].trim());
        }
        return map;
    }

    private String bankRequest(Map<String, String> f) {
        String merchant = f.getOrDefault("MERCHANTID", "").toUpperCase(Locale.ROOT);
        switch (merchant) {
            case "SELFREG": return selfRegister(f);
            case "VALIDATEACCOUNT": return validateAccount(f);
            case "TRANSFER": return transfer(f);
            case "BALANCE": return balance(f);
            case "STATEMENT": return statement(f);
            case "STOPCHEQUE": return stopCheque(f);
            case "STANDINGORDERS": return standingOrder(f);
            case "LOANLIMIT": return loanLimitRequest(f);
            case "LOANDETAIL": return loanDetail(f);
            case "LOANAPPLICATION": return loanApplication(f);
            case "LOANREPAYMENT": return loanRepayment(f);
            default: throw refuse("Unknown service " + merchant);
        }
    }

    private String mobileRequest(Map<String, String> f) {
        String merchant = f.getOrDefault("MERCHANTID", "").toUpperCase(Locale.ROOT);
        String action = f.getOrDefault("ACTION", "").toUpperCase(Locale.ROOT);
        if (merchant.equals(MOBILE_LENDING)) {
            return loanEnquiry(f);
        }
        switch (action) {
            case "GETNAME":
                return billAccountName(f, biller(merchant));
            case "DEPOSIT":
                if (merchant.equals(MPESA_DEPOSIT)) {
                    return mpesaDeposit(f);
                }
                throw refuse("This deposit service is not available");
            case "PAYBILL":
                if (merchant.equals(MPESA_WITHDRAW)) {
                    return mpesaWithdraw(f);
                }
                if (AIRTIME.containsKey(merchant)) {
                    return airtime(f, AIRTIME.get(merchant));
                }
                if (billers.containsKey(merchant)) {
                    return payBill(f, billers.get(merchant));
                }
                throw refuse("This service is not available");
            default:
                throw refuse("Unknown action " + action);
        }
    }

    // ---- LOGIN: LOGINMPIN, DEVICEID, BANKID + CUSTOMERID

    private String login(Map<String, String> f) {
        checkBank(f);
        Member m = members.get(f.getOrDefault("CUSTOMERID", ""));
        if (m == null) {
            throw refuse("This phone is not activated for mobile banking. Register or recreate your key");
        }
        if (!m.registered) {
            throw refuse("You are not registered for mobile banking. Please register first");
        }
        if (!m.pin.equals(f.getOrDefault("LOGINMPIN", ""))) {
            return reply(WRONG_PIN, "Incorrect PIN. Please try again");
        }
        String code = m.firstLoginDone ? DONE : FIRST_LOGIN;
        m.firstLoginDone = true;
        BigDecimal limit = loanLimit(m);
        boolean qualifies = limit.signum() > 0;
        StringBuilder accs = new StringBuilder();
        for (Account a : m.accounts) {
            if (accs.length() > 0) {
                accs.append(',');
            }
            accs.append(a.id).append('-').append(a.alias);
        }
        String welcome = (code.equals(DONE) ? "Welcome back " : "Welcome ") + capitalised(m.firstName);
        return reply(code, welcome,
                "CUSTOMERID", m.customerId,
                "COUNTRY", country,
                "FIRSTNAME", m.firstName,
                "LASTNAME", m.lastName,
                "BANKNAME", bankName,
                "ACCOUNTS", accs.toString(),
                "MOBILENUMBER", m.phone,
                "EMAIL", m.email,
                "IDNUMBER", m.idNumber,
                "LIMITSTATUS", qualifies ? "QUALIFIED" : "NOTQUALIFIED",
                "LIMITAMOUNT", fmt(limit),
                "LIMITMESSAGE", qualifies ? "You qualify for a loan of up to KES " + fmt(limit)
                        : "You do not qualify for a loan at the moment",
                "CURRDATE", today());
    }

    // ---- RECREATEKEY: MOBILENUMBER, LOGINMPIN -> new key by SMS

    private String recreateKey(Map<String, String> f) {
        String phone = normalizePhone(f.getOrDefault("MOBILENUMBER", ""));
        Member m = byPhone(phone);
        if (m == null || !m.registered) {
            throw refuse("No member is registered for mobile banking with phone " + phone);
        }
        if (!m.pin.equals(f.getOrDefault("LOGINMPIN", ""))) {
            throw refuse("The PIN is incorrect");
        }
        m.key = newKey();
        sms(m.phone, "Your " + bankName + " activation key is " + m.key
                + ". Enter it in the app to activate this phone.");
        return reply(DONE, "An activation key has been sent to " + m.phone);
    }

    // ---- VERIFYRECREATEKEY: MOBILENUMBER, KEY -> customer id

    private String verifyKey(Map<String, String> f) {
        String phone = normalizePhone(f.getOrDefault("MOBILENUMBER", ""));
        String key = f.getOrDefault("KEY", "");
        Member m = byPhone(phone);
        if (m == null || m.key == null || key.isEmpty() || !m.key.equalsIgnoreCase(key)) {
            throw refuse("The activation key is not valid for phone " + phone);
        }
        m.key = null; // a key works once
        return reply(DONE, m.customerId);
    }

    // ---- SELFREG: BANKACCOUNTID, INFOFIELD1 ID no, INFOFIELD2 phone, INFOFIELD3 member no, INFOFIELD4 email

    private String selfRegister(Map<String, String> f) {
        String accountId = f.getOrDefault("BANKACCOUNTID", "");
        Account a = accounts.get(accountId);
        if (a == null) {
            throw refuse("Account " + accountId + " was not found");
        }
        Member m = a.owner;
        if (!m.idNumber.equals(f.getOrDefault("INFOFIELD1", ""))) {
            throw refuse("The ID number does not match the holder of account " + a.id);
        }
        if (!normalizePhone(f.getOrDefault("INFOFIELD2", "")).equals(m.phone)) {
            throw refuse("The phone number does not match the one the bank holds for account " + a.id);
        }
        if (!sameMemberNo(f.getOrDefault("INFOFIELD3", ""), m.memberNo)) {
            throw refuse("The member number does not match the holder of account " + a.id);
        }
        if (m.registered) {
            throw refuse("You are already registered for mobile banking. Use Recreate key to activate this phone");
        }
        m.registered = true;
        m.firstLoginDone = false;
        m.pin = newPin();
        sms(m.phone, "Dear " + capitalised(m.firstName) + ", you are now registered for " + bankName
                + " mobile banking. Your PIN is " + m.pin + ". Customer ID " + m.customerId + ".");
        return reply(OK, m.customerId);
    }

    // ---- VALIDATEACCOUNT (CUST-NO): field 6 member number (with '|' read as ':'), field 10 loan limit

    private String validateAccount(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        String id = f.getOrDefault("INFOFIELD1", "");
        if (!id.isEmpty() && !id.equals(m.idNumber)) {
            throw refuse("The ID number does not match the holder of account " + a.label());
        }
        String phone = f.getOrDefault("INFOFIELD2", "");
        if (!phone.isEmpty() && !normalizePhone(phone).equals(m.phone)) {
            throw refuse("The phone number does not match the holder of account " + a.label());
        }
        return memberReply("Account validated", a, m);
    }

    /** STATUS:OK:MESSAGE:text|acc:MEMBERNO:m:CUSTOMERID:c:LOANLIMIT:l: — fields 6 and 10 once '|' reads as ':'. */
    private String memberReply(String text, Account a, Member m) {
        return "STATUS:" + OK + ":MESSAGE:" + clean(text) + "|" + a.id
                + ":MEMBERNO:" + m.memberNo
                + ":CUSTOMERID:" + m.customerId
                + ":LOANLIMIT:" + fmt(loanLimit(m)) + ":";
    }

    // ---- TRANSFER: BANKACCOUNTID from, TOACCOUNT, AMOUNT, TMPIN

    private String transfer(Map<String, String> f) {
        Member m = requester(f);
        Account from = ownAccount(m, f.get("BANKACCOUNTID"));
        BigDecimal amount = amount(f.get("AMOUNT"));
        checkPin(m, f);
        Account to = anyAccount(m, f.get("TOACCOUNT"));
        if (to == from) {
            throw refuse("You cannot transfer to the same account");
        }
        String ref = ref("FT");
        debit(from, amount, "Transfer to " + to.id);
        credit(to, amount, "Transfer from " + from.id);
        return reply(DONE, "Transfer of KES " + fmt(amount) + " from " + from.label() + " to " + to.id
                + " was successful. Ref " + ref + ". New balance KES " + fmt(from.balance));
    }

    // ---- BALANCE: field 3 CUR|<currency>|BAL|<balance>

    private String balance(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        return "STATUS:" + DONE + ":MESSAGE:CUR|" + a.currency + "|BAL|" + fmt(a.balance) + ":";
    }

    // ---- STATEMENT: field 3 " DATE|d|DESC|x|AMT|a~..." newest first (the app drops the first space)

    private String statement(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        if (a.txns.isEmpty()) {
            throw refuse("There are no transactions on account " + a.label());
        }
        StringBuilder rows = new StringBuilder(" ");
        int shown = 0;
        for (int i = a.txns.size() - 1; i >= 0 && shown < STATEMENT_ROWS; i--, shown++) {
            Transaction t = a.txns.get(i);
            if (shown > 0) {
                rows.append('~');
            }
            rows.append("DATE|").append(t.date())
                    .append("|DESC|").append(clean(t.description()))
                    .append("|AMT|").append(fmt(t.amount()));
        }
        return "STATUS:" + DONE + ":MESSAGE:" + rows + ":";
    }

    // ---- STOPCHEQUE: account, INFOFIELD1 type, INFOFIELD2 date, INFOFIELD3 amount, INFOFIELD4 comment

    private String stopCheque(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        String type = required(f, "INFOFIELD1", "the transaction type");
        String date = required(f, "INFOFIELD2", "the effective date");
        BigDecimal amount = amount(f.get("INFOFIELD3"));
        String comment = f.getOrDefault("INFOFIELD4", "");
        String ref = ref("SP");
        stopCheques.add(new BankServer.Instruction(ref, m.customerId, a.id, type, date, "", amount, comment));
        return reply(DONE, "Stop payment " + ref + " of " + type + " for KES " + fmt(amount) + " on account "
                + a.label() + " effective " + date + " has been recorded");
    }

    // ---- STANDINGORDERS: account, INFOFIELD2 date, INFOFIELD3 frequency, INFOFIELD4 amount, INFOFIELD5 comment

    private String standingOrder(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        String type = f.getOrDefault("INFOFIELD1", "Standing Order");
        String date = required(f, "INFOFIELD2", "the effective date");
        String frequency = required(f, "INFOFIELD3", "the frequency");
        BigDecimal amount = amount(f.get("INFOFIELD4"));
        String comment = f.getOrDefault("INFOFIELD5", "");
        String ref = ref("SO");
        standingOrders.add(new BankServer.Instruction(ref, m.customerId, a.id, type, date, frequency, amount, comment));
        return reply(DONE, "Standing order " + ref + " of KES " + fmt(amount) + " " + frequency + " from account "
                + a.label() + " effective " + date + " has been recorded");
    }

    // ---- M- DEPOSIT 006001015: ACCOUNTID (own alias, any account id, or a loan account), AMOUNT

    private String mpesaDeposit(Map<String, String> f) {
        Member m = requester(f);
        String target = f.getOrDefault("ACCOUNTID", "");
        BigDecimal amount = amount(f.get("AMOUNT"));
        Loan loan = loans.get(target);
        if (loan != null) {
            return repayLoan(loan, amount, "MPESA", null);
        }
        Account a = anyAccount(m, target);
        String ref = ref("MD");
        credit(a, amount, "M-Pesa deposit");
        return reply(DONE, "Deposit of KES " + fmt(amount) + " to account " + (a.owner == m ? a.label() : a.id)
                + " has been received. Ref " + ref);
    }

    // ---- M- PAYBILL 006001001: BANKACCOUNTID, ACCOUNTID phone, AMOUNT, TMPIN

    private String mpesaWithdraw(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        String phone = phone(f.get("ACCOUNTID"));
        BigDecimal amount = amount(f.get("AMOUNT"));
        checkPin(m, f);
        String ref = ref("MW");
        debit(a, amount, "M-Pesa withdrawal to " + phone);
        return reply(DONE, "KES " + fmt(amount) + " has been sent from " + a.label() + " to M-Pesa " + phone
                + ". Ref " + ref + ". New balance KES " + fmt(a.balance));
    }

    // ---- M- PAYBILL CSSAFCOMKE / CSAIRTELKE / CSORANGEKE: BANKACCOUNTID, ACCOUNTID phone, AMOUNT, TMPIN

    private String airtime(Map<String, String> f, String network) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        String phone = phone(f.get("ACCOUNTID"));
        BigDecimal amount = amount(f.get("AMOUNT"));
        checkPin(m, f);
        String ref = ref("AT");
        debit(a, amount, network + " airtime for " + phone);
        return reply(DONE, network + " airtime of KES " + fmt(amount) + " for " + phone + " bought from "
                + a.label() + ". Ref " + ref + ". New balance KES " + fmt(a.balance));
    }

    // ---- M- GETNAME for a biller: MERCHANTID, ACCOUNTID

    private String billAccountName(Map<String, String> f, Biller b) {
        requester(f);
        Bill bill = bill(b, f.get("ACCOUNTID"));
        String text = b.plainFormat
                ? bill.number + "|" + clean(bill.name) + "|" + fmt(bill.due) + "|" + bill.dueDate
                : "K|" + bill.number + "|N|" + clean(bill.name) + "|A|" + fmt(bill.due) + "|D|" + bill.dueDate;
        return "STATUS:" + DONE + ":MESSAGE:" + text + ":";
    }

    // ---- M- PAYBILL to a biller: MERCHANTID, BANKACCOUNTID, ACCOUNTID, AMOUNT, TMPIN

    private String payBill(Map<String, String> f, Biller b) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        Bill bill = bill(b, f.get("ACCOUNTID"));
        BigDecimal amount = amount(f.get("AMOUNT"));
        checkPin(m, f);
        String ref = ref("BP");
        debit(a, amount, b.name + " payment for " + bill.number);
        bill.due = bill.due.subtract(amount).max(BigDecimal.ZERO).setScale(2);
        return reply(DONE, "KES " + fmt(amount) + " paid to " + b.name + " for account " + bill.number
                + ". Ref " + ref + ". Amount still due KES " + fmt(bill.due));
    }

    // ---- LOANLIMIT: field 10 the limit (with '|' read as ':')

    private String loanLimitRequest(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        BigDecimal limit = loanLimit(m);
        if (limit.signum() <= 0) {
            throw refuse("You do not qualify for a loan at the moment. Savings KES " + fmt(savings(m))
                    + ", loans outstanding KES " + fmt(outstanding(m)));
        }
        return memberReply("Loan limit", a, m);
    }

    // ---- LOANDETAIL: OK; after '~' LOAN|acc|PRODUCT|name|BALANCE|bal joined by ';'

    private String loanDetail(Map<String, String> f) {
        Member m = requester(f);
        ownAccount(m, f.get("BANKACCOUNTID"));
        StringBuilder list = new StringBuilder();
        for (Loan l : loans.values()) {
            if (l.owner == m && l.balance.signum() > 0) {
                if (list.length() > 0) {
                    list.append(';');
                }
                list.append("LOAN|").append(l.account)
                        .append("|PRODUCT|").append(clean(l.product.name))
                        .append("|BALANCE|").append(fmt(l.balance));
            }
        }
        if (list.length() == 0) {
            throw refuse("You have no running loans");
        }
        return "STATUS:" + OK + ":MESSAGE:Loan accounts~" + list;
    }

    // ---- LOANAPPLICATION: BANKACCOUNTID (credited), INFOFIELD5 amount; over the limit 092

    private String loanApplication(Map<String, String> f) {
        Member m = requester(f);
        Account a = ownAccount(m, f.get("BANKACCOUNTID"));
        BigDecimal amount = amount(f.get("INFOFIELD5"));
        Product p = product();
        BigDecimal limit = loanLimit(m);
        if (limit.signum() <= 0) {
            throw refuse("You do not qualify for a loan at the moment");
        }
        if (amount.compareTo(limit) > 0) {
            // declined, not refused: a code other than OK and 091 is what shows the app's fail panel
            throw new Refusal("092", clean("The amount is more than your loan limit of KES " + fmt(limit)));
        }
        BigDecimal interest = pct(amount, p.interestPct);
        BigDecimal fee = pct(amount, p.feePct);
        Loan l = new Loan();
        l.account = String.format("LN%07d", ++loanSeq);
        l.owner = m;
        l.product = p;
        l.principal = amount;
        l.balance = amount.add(interest).add(fee);
        l.opened = today();
        loans.put(l.account, l);
        credit(a, amount, p.name + " disbursement " + l.account);
        return reply(OK, p.name + " of KES " + fmt(amount) + " credited to " + a.label() + ". Loan account "
                        + l.account + ", repay KES " + fmt(l.balance),
                "LOANACCOUNT", l.account, "AMOUNT", fmt(amount), "REPAYMENT", fmt(l.balance));
    }

    // ---- M- MOBILELENDING LOANENQUIRY: charges of the loan the member qualifies for

    private String loanEnquiry(Map<String, String> f) {
        Member m = members.get(f.getOrDefault("CUSTOMERID", ""));
        if (m == null || !m.registered) {
            throw refuse("You are not registered for mobile banking");
        }
        Product p = product();
        BigDecimal limit = loanLimit(m);
        if (limit.signum() <= 0) {
            throw refuse("You do not qualify for a loan at the moment");
        }
        BigDecimal interest = pct(limit, p.interestPct);
        BigDecimal fee = pct(limit, p.feePct);
        return reply(OK, p.name + " charges for KES " + fmt(limit),
                "AMOUNT", fmt(limit), "INTEREST", fmt(interest), "FEE", fmt(fee),
                "REPAYMENT", fmt(limit.add(interest).add(fee)), "LIMIT", fmt(limit),
                "PERIOD", p.termMonths + (p.termMonths == 1 ? " MONTH" : " MONTHS"));
    }

    // ---- LOANREPAYMENT: BANKACCOUNTID loan account, INFOFIELD5 amount, TMPIN; the primary savings pays

    private String loanRepayment(Map<String, String> f) {
        Member m = requester(f);
        String ref = f.getOrDefault("BANKACCOUNTID", "");
        Loan loan = loans.get(ref);
        if (loan == null) {
            throw refuse("Loan account " + ref + " was not found");
        }
        if (loan.owner != m) {
            throw refuse("Loan account " + ref + " is not one of your loans");
        }
        BigDecimal amount = amount(f.get("INFOFIELD5"));
        checkPin(m, f);
        if (m.accounts.isEmpty()) {
            throw refuse("You have no savings account to pay from");
        }
        return repayLoan(loan, amount, "SAVINGS", m.accounts.get(0));
    }

    /** STATUS:OK:MESSAGE:text|ref:LOANACCOUNT:l:BALANCE:b:SOURCE:s:AMOUNT:a: — field 12 the amount once '|' reads as ':'. */
    private String repayLoan(Loan loan, BigDecimal amount, String sourceName, Account source) {
        if (loan.balance.signum() <= 0) {
            throw refuse("Loan account " + loan.account + " is already fully paid");
        }
        if (amount.compareTo(loan.balance) > 0) {
            throw refuse("The amount is more than the loan balance of KES " + fmt(loan.balance));
        }
        String ref = ref("LR");
        if (source != null) {
            debit(source, amount, "Loan repayment " + loan.account);
        }
        loan.balance = loan.balance.subtract(amount).setScale(2);
        return "STATUS:" + OK + ":MESSAGE:Loan repayment received|" + ref
                + ":LOANACCOUNT:" + loan.account
                + ":BALANCE:" + fmt(loan.balance)
                + ":SOURCE:" + (source != null ? source.id : sourceName)
                + ":AMOUNT:" + fmt(amount) + ":";
    }

    // ------------------------------------------------------------------ rules

    Product defaultProduct() {
        for (Product p : products.values()) {
            if (p.isDefault) {
                return p;
            }
        }
        return null;
    }

    private Product product() {
        Product p = defaultProduct();
        if (p == null) {
            throw refuse("Loans are not available at the moment");
        }
        return p;
    }

    BigDecimal savings(Member m) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Account a : m.accounts) {
            sum = sum.add(a.balance);
        }
        return sum;
    }

    BigDecimal outstanding(Member m) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Loan l : loans.values()) {
            if (l.owner == m) {
                sum = sum.add(l.balance);
            }
        }
        return sum;
    }

    /**
     * The loan limit: multiple x (savings - loans), but no more than maximum - loans; in whole
     * shillings, at least 0. Savings are the member's account balances, loans the outstanding loan
     * balances, multiple and maximum the default product's. A new loan lowers it (its repayment
     * exceeds the amount credited) and the member's loans together never pass the maximum.
     */
    BigDecimal loanLimit(Member m) {
        Product p = defaultProduct();
        if (p == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        BigDecimal loans = outstanding(m);
        BigDecimal bySavings = savings(m).subtract(loans).multiply(p.multiplier);
        BigDecimal byMax = p.max.subtract(loans);
        return bySavings.min(byMax).setScale(0, RoundingMode.FLOOR).max(BigDecimal.ZERO).setScale(2);
    }

    private Member requester(Map<String, String> f) {
        String id = f.getOrDefault("CUSTOMERID", "");
        Member m = members.get(id);
        if (m == null) {
            throw refuse("Unknown customer " + id + ". Activate the app again");
        }
        if (!m.registered) {
            throw refuse("You are not registered for mobile banking");
        }
        return m;
    }

    private void checkBank(Map<String, String> f) {
        String bank = f.getOrDefault("BANKID", "");
        if (!bank.isEmpty() && !bankId.isEmpty() && !bank.equals(bankId)) {
            throw refuse("Unknown bank " + bank);
        }
    }

    private void checkPin(Member m, Map<String, String> f) {
        if (!m.pin.equals(f.getOrDefault("TMPIN", ""))) {
            throw refuse("Incorrect PIN");
        }
    }

    /** One of the member's accounts, by id or alias (the app sends aliases). */
    private Account ownAccount(Member m, String ref) {
        ref = ref == null ? "" : ref.trim();
        if (ref.isEmpty()) {
            throw refuse("Select an account");
        }
        for (Account a : m.accounts) {
            if (a.id.equals(ref) || a.alias.equalsIgnoreCase(ref)) {
                return a;
            }
        }
        if (accounts.containsKey(ref)) {
            throw refuse("Account " + ref + " is not one of your accounts");
        }
        throw refuse("Account " + ref + " was not found");
    }

    /** One of the member's accounts by alias or id, else any account of the bank by id. */
    private Account anyAccount(Member m, String ref) {
        ref = ref == null ? "" : ref.trim();
        if (ref.isEmpty()) {
            throw refuse("Enter the account number");
        }
        for (Account a : m.accounts) {
            if (a.id.equals(ref) || a.alias.equalsIgnoreCase(ref)) {
                return a;
            }
        }
        Account a = accounts.get(ref);
        if (a == null) {
            throw refuse("Account " + ref + " was not found");
        }
        return a;
    }

    private Biller biller(String merchantId) {
        Biller b = billers.get(merchantId);
        if (b == null) {
            throw refuse("This biller is not available");
        }
        return b;
    }

    private Bill bill(Biller b, String number) {
        number = number == null ? "" : number.trim();
        Bill bill = b.bills.get(number.toUpperCase(Locale.ROOT));
        if (bill == null) {
            throw refuse("Account " + number + " was not found at " + b.name);
        }
        return bill;
    }

    private void debit(Account a, BigDecimal amount, String description) {
        if (a.balance.compareTo(amount) < 0) {
            throw refuse("Insufficient funds in " + a.label() + ". Available balance KES " + fmt(a.balance));
        }
        a.balance = a.balance.subtract(amount).setScale(2);
        a.txns.add(new Transaction(today(), description, amount.negate()));
    }

    private void credit(Account a, BigDecimal amount, String description) {
        a.balance = a.balance.add(amount).setScale(2);
        a.txns.add(new Transaction(today(), description, amount));
    }

    Member byPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        for (Member m : members.values()) {
            if (m.phone.equals(phone)) {
                return m;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ values

    private static String required(Map<String, String> f, String key, String what) {
        String v = f.getOrDefault(key, "");
        if (v.isEmpty()) {
            throw refuse("Enter " + what);
        }
        return v;
    }

    /** A positive amount with at most two decimals; thousands commas allowed. */
    static BigDecimal amount(String s) {
        String t = s == null ? "" : s.trim().replace(",", "");
        if (!t.matches("\\d+(\\.\\d{1,2})?")) {
            throw refuse("Enter a valid amount");
        }
        BigDecimal a = new BigDecimal(t).setScale(2);
        if (a.signum() <= 0) {
            throw refuse("Enter a valid amount");
        }
        return a;
    }

    private static String phone(String s) {
        String p = normalizePhone(s);
        if (!p.matches("\\d{9,12}")) {
            throw refuse("Enter a valid mobile number");
        }
        return p;
    }

    /** Digits only, in the 254... form the app uses ("0712..." and "2540712..." both become "254712..."). */
    static String normalizePhone(String s) {
        if (s == null) {
            return "";
        }
        String d = s.replaceAll("\\D", "");
        if (d.startsWith("2540") && d.length() == 13) {
            d = "254" + d.substring(4);
        } else if (d.startsWith("0") && d.length() == 10) {
            d = "254" + d.substring(1);
        } else if (d.length() == 9 && (d.startsWith("7") || d.startsWith("1"))) {
            d = "254" + d;
        }
        return d;
    }

    private static boolean sameMemberNo(String given, String held) {
        String g = given.replaceFirst("^0+", "");
        String h = held.replaceFirst("^0+", "");
        return !given.isEmpty() && g.equals(h);
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s.trim().replace(",", "")).setScale(2, RoundingMode.HALF_UP);
    }

    static String fmt(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal pct(BigDecimal amount, BigDecimal pct) {
        return amount.multiply(pct).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String capitalised(String name) {
        if (name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Text safe inside one reply field: no ':' (field separator), '|', '~' or ';' (sub-separators). */
    static String clean(String s) {
        return s == null ? "" : s.replaceAll("[:|~;\\r\\n]", " ").trim();
    }

    private String ref(String prefix) {
        int n = refCounters.merge(prefix, 1, Integer::sum);
        return String.format("%s%06d", prefix, n);
    }

    private String newPin() {
        return String.format("%04d", random.nextInt(10000));
    }

    private String newKey() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    private void sms(String phone, String text) {
        smsSink.accept(new BankServer.Sms(phone, text));
    }

    static Refusal refuse(String reason) {
        return new Refusal(REFUSED, clean(reason));
    }

    /** STATUS:code:MESSAGE:text: then KEY:VALUE pairs; every value kept free of ':'. */
    static String reply(String code, String text, String... keyValues) {
        StringBuilder b = new StringBuilder("STATUS:").append(code).append(":MESSAGE:").append(clean(text)).append(':');
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            b.append(keyValues[i]).append(':').append(keyValues[i + 1].replace(":", " ")).append(':');
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ views for the tests

    synchronized List<BankServer.LoanInfo> loanInfos(String customerId) {
        List<BankServer.LoanInfo> list = new ArrayList<>();
        for (Loan l : loans.values()) {
            if (l.owner.customerId.equals(customerId)) {
                list.add(info(l));
            }
        }
        return Collections.unmodifiableList(list);
    }

    static BankServer.LoanInfo info(Loan l) {
        return new BankServer.LoanInfo(l.account, l.owner.customerId, l.product.code, l.product.name,
                l.principal, l.balance, l.opened);
    }
}
