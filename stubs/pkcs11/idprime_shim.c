/*
 * Stand-in for the PKCS#11 library of a Thales/Gemalto IDPrime card (IDPrimePKCS11, and on Linux
 * the eID client's libpkcs11_x64.so). It forwards every PKCS#11 call to SoftHSM2 and changes two
 * things so that SoftHSM behaves as the card's library does for CardOperations:
 *  - C_GetTokenInfo reports, for initialised tokens, the model and manufacturer of an IDPrime
 *    card, so that CardOperations.isGemalto selects SoftHSM's tokens;
 *  - object handles stay valid from one session to the next, as on the card. SoftHSM drops all
 *    handles of a slot when its last session closes and the private ones at C_Logout, while
 *    CardOperations finds keys in one session and uses them in the next one. So the shim keeps
 *    one session of its own open per slot, and C_Logout (or closing the caller's last session)
 *    only logs the caller out here: the next C_Login checks the PIN against the one SoftHSM
 *    accepted (CKR_PIN_INCORRECT when it differs) instead of logging in again;
 *  - the qualified token (label with "(Digital", as CardOperations.isQualifiedSlot has it) takes its
 *    PIN on the card's own PIN entry: C_GetTokenInfo reports CKF_PROTECTED_AUTHENTICATION_PATH for
 *    it, and C_Login without a PIN logs in with the PIN the user would type there, taken from the
 *    environment variable IDPRIME_PIN_ENTRY (stubs/run.sh and the tests set it); with no such
 *    setting the login is refused with CKR_FUNCTION_CANCELED, as a cancelled PIN entry is.
 * Build: gcc -shared -fPIC -O2 -o libpkcs11_x64.so idprime_shim.c -ldl -lpthread
 * The wrapped library is SOFTHSM2_LIB, or else /usr/lib/softhsm/libsofthsm2.so.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* The few PKCS#11 2.40 types the shim touches (cryptoki packs nothing on Unix). */
typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV, CK_SLOT_ID, CK_SESSION_HANDLE, CK_FLAGS;
typedef struct { unsigned char major, minor; } CK_VERSION;
typedef struct {
	unsigned char label[32];
	unsigned char manufacturerID[32];
	unsigned char model[16];
	unsigned char serialNumber[16];
	CK_FLAGS flags;
	/* counters, versions and time follow; the shim leaves them as they are */
} CK_TOKEN_INFO_HEAD;
typedef struct { CK_SLOT_ID slotID; CK_ULONG state; CK_FLAGS flags; CK_ULONG ulDeviceError; } CK_SESSION_INFO;
/* CK_FUNCTION_LIST: the version, then the 68 function pointers in the standard's order. */
typedef struct { CK_VERSION version; void *fn[68]; } CK_FUNCTION_LIST;
typedef CK_RV (*CK_C_GetFunctionList)(CK_FUNCTION_LIST **);

#define CKR_OK 0UL
#define CKR_GENERAL_ERROR 5UL
#define CKR_ARGUMENTS_BAD 7UL
#define CKR_FUNCTION_CANCELED 0x50UL
#define CKR_PIN_INCORRECT 0xA0UL
#define CKR_USER_ALREADY_LOGGED_IN 0x100UL
#define CKR_USER_NOT_LOGGED_IN 0x101UL
#define CKF_PROTECTED_AUTHENTICATION_PATH 0x100UL
#define CKF_TOKEN_INITIALIZED 0x400UL
#define CKF_SERIAL_SESSION 4UL
#define CKU_USER 1UL
/* indexes in CK_FUNCTION_LIST */
enum { I_FINALIZE = 1, I_GET_FUNCTION_LIST = 3, I_GET_TOKEN_INFO = 6, I_OPEN_SESSION = 12, I_CLOSE_SESSION,
	I_CLOSE_ALL_SESSIONS, I_GET_SESSION_INFO, I_LOGIN = 18, I_LOGOUT };

typedef CK_RV (*F_Finalize)(void *);
typedef CK_RV (*F_GetTokenInfo)(CK_SLOT_ID, CK_TOKEN_INFO_HEAD *);
typedef CK_RV (*F_OpenSession)(CK_SLOT_ID, CK_FLAGS, void *, void *, CK_SESSION_HANDLE *);
typedef CK_RV (*F_CloseSession)(CK_SESSION_HANDLE);
typedef CK_RV (*F_CloseAllSessions)(CK_SLOT_ID);
typedef CK_RV (*F_GetSessionInfo)(CK_SESSION_HANDLE, CK_SESSION_INFO *);
typedef CK_RV (*F_Login)(CK_SESSION_HANDLE, CK_ULONG, unsigned char *, CK_ULONG);
typedef CK_RV (*F_Logout)(CK_SESSION_HANDLE);

static const char MODEL[] = "ID Prime 940";
static const char MANUFACTURER[] = "Gemalto";
static const char QUALIFIED[] = "(Digital";

static CK_FUNCTION_LIST shim, *real;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Per slot: the shim's own session, the caller's open sessions, and the user login. */
static struct slot_state {
	CK_SLOT_ID id;
	int used, sessions, logged_in, caller_logged_out;
	CK_SESSION_HANDLE keeper;
	unsigned char pin[256];
	CK_ULONG pin_len;
} slots[32];

#define REAL(f, i) ((f) real->fn[i])

static struct slot_state *slot_of(CK_SLOT_ID id) {
	for (int i = 0; i < 32; i++) {
		if (slots[i].used && slots[i].id == id) {
			return &slots[i];
		}
	}
	for (int i = 0; i < 32; i++) {
		if (!slots[i].used) {
			memset(&slots[i], 0, sizeof(slots[i]));
			slots[i].used = 1;
			slots[i].id = id;
			return &slots[i];
		}
	}
	return NULL;
}

static struct slot_state *slot_of_session(CK_SESSION_HANDLE h) {
	CK_SESSION_INFO info;
	return REAL(F_GetSessionInfo, I_GET_SESSION_INFO)(h, &info) == CKR_OK ? slot_of(info.slotID) : NULL;
}

static int is_qualified(const CK_TOKEN_INFO_HEAD *info) {
	return memmem(info->label, sizeof(info->label), QUALIFIED, strlen(QUALIFIED)) != NULL;
}

/* Whether the session's token is the qualified one (its PIN is entered on the card). */
static int on_qualified_token(CK_SESSION_HANDLE h) {
	CK_SESSION_INFO session;
	struct { CK_TOKEN_INFO_HEAD head; unsigned char rest[256]; } token; /* room for all of CK_TOKEN_INFO */
	return REAL(F_GetSessionInfo, I_GET_SESSION_INFO)(h, &session) == CKR_OK
			&& REAL(F_GetTokenInfo, I_GET_TOKEN_INFO)(session.slotID, &token.head) == CKR_OK && is_qualified(&token.head);
}

static void pad(unsigned char *field, size_t len, const char *value) {
	memset(field, ' ', len);
	memcpy(field, value, strlen(value));
}

static CK_RV shim_get_token_info(CK_SLOT_ID slot, CK_TOKEN_INFO_HEAD *info) {
	CK_RV rv = REAL(F_GetTokenInfo, I_GET_TOKEN_INFO)(slot, info);
	/* SoftHSM's free slot (uninitialised token) stays a SoftHSM slot, as an empty reader would */
	if (rv == CKR_OK && info != NULL && (info->flags & CKF_TOKEN_INITIALIZED)) {
		pad(info->model, sizeof(info->model), MODEL);
		pad(info->manufacturerID, sizeof(info->manufacturerID), MANUFACTURER);
		if (is_qualified(info)) {
			info->flags |= CKF_PROTECTED_AUTHENTICATION_PATH;
		}
	}
	return rv;
}

static CK_RV shim_open_session(CK_SLOT_ID id, CK_FLAGS flags, void *app, void *notify, CK_SESSION_HANDLE *h) {
	pthread_mutex_lock(&lock);
	CK_RV rv = REAL(F_OpenSession, I_OPEN_SESSION)(id, flags, app, notify, h);
	struct slot_state *s = rv == CKR_OK ? slot_of(id) : NULL;
	if (s != NULL) {
		s->sessions++;
		if (s->keeper == 0 && REAL(F_OpenSession, I_OPEN_SESSION)(id, CKF_SERIAL_SESSION, NULL, NULL, &s->keeper) != CKR_OK) {
			s->keeper = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_close_session(CK_SESSION_HANDLE h) {
	pthread_mutex_lock(&lock);
	struct slot_state *s = slot_of_session(h);
	CK_RV rv = REAL(F_CloseSession, I_CLOSE_SESSION)(h);
	if (rv == CKR_OK && s != NULL && --s->sessions <= 0) {
		s->sessions = 0;
		s->caller_logged_out = 1; /* the caller's last session closed: logged out, as on the card */
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_close_all_sessions(CK_SLOT_ID id) {
	pthread_mutex_lock(&lock);
	CK_RV rv = REAL(F_CloseAllSessions, I_CLOSE_ALL_SESSIONS)(id);
	struct slot_state *s = slot_of(id);
	if (rv == CKR_OK && s != NULL) {
		memset(s, 0, sizeof(*s)); /* SoftHSM closed the shim's session too and logged out */
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_get_session_info(CK_SESSION_HANDLE h, CK_SESSION_INFO *info) {
	pthread_mutex_lock(&lock);
	CK_RV rv = REAL(F_GetSessionInfo, I_GET_SESSION_INFO)(h, info);
	struct slot_state *s = rv == CKR_OK ? slot_of(info->slotID) : NULL;
	if (s != NULL && s->caller_logged_out && (info->state == 1 || info->state == 3)) {
		info->state--; /* CKS_RO/RW_USER_FUNCTIONS -> CKS_RO/RW_PUBLIC_SESSION */
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_login(CK_SESSION_HANDLE h, CK_ULONG user, unsigned char *pin, CK_ULONG len) {
	pthread_mutex_lock(&lock);
	if (user == CKU_USER && pin == NULL && on_qualified_token(h)) {
		/* the PIN typed on the card's PIN entry */
		const char *entered = getenv("IDPRIME_PIN_ENTRY");
		if (entered == NULL) {
			pthread_mutex_unlock(&lock);
			return CKR_FUNCTION_CANCELED;
		}
		pin = (unsigned char *) entered;
		len = strlen(entered);
	}
	struct slot_state *s = user == CKU_USER && pin != NULL && len < sizeof(s->pin) ? slot_of_session(h) : NULL;
	CK_RV rv;
	if (s != NULL && s->logged_in) {
		if (!s->caller_logged_out) {
			rv = CKR_USER_ALREADY_LOGGED_IN;
		} else if (len == s->pin_len && memcmp(pin, s->pin, len) == 0) {
			s->caller_logged_out = 0;
			rv = CKR_OK;
		} else {
			rv = CKR_PIN_INCORRECT;
		}
	} else {
		rv = REAL(F_Login, I_LOGIN)(h, user, pin, len);
		if (rv == CKR_OK && s != NULL) {
			s->logged_in = 1;
			s->caller_logged_out = 0;
			memcpy(s->pin, pin, len);
			s->pin_len = len;
		}
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_logout(CK_SESSION_HANDLE h) {
	pthread_mutex_lock(&lock);
	struct slot_state *s = slot_of_session(h);
	CK_RV rv;
	if (s != NULL && s->logged_in) {
		rv = s->caller_logged_out ? CKR_USER_NOT_LOGGED_IN : CKR_OK;
		s->caller_logged_out = 1;
	} else {
		rv = REAL(F_Logout, I_LOGOUT)(h);
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

static CK_RV shim_finalize(void *reserved) {
	pthread_mutex_lock(&lock);
	CK_RV rv = REAL(F_Finalize, I_FINALIZE)(reserved);
	if (rv == CKR_OK) {
		memset(slots, 0, sizeof(slots));
	}
	pthread_mutex_unlock(&lock);
	return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST **list) {
	if (list == NULL) {
		return CKR_ARGUMENTS_BAD;
	}
	pthread_mutex_lock(&lock);
	if (real == NULL) {
		const char *path = getenv("SOFTHSM2_LIB");
		void *lib = dlopen(path != NULL ? path : "/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW | RTLD_LOCAL);
		CK_C_GetFunctionList get = lib != NULL ? (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList") : NULL;
		if (get != NULL && get(&real) == CKR_OK && real != NULL) {
			shim = *real;
			shim.fn[I_FINALIZE] = (void *) shim_finalize;
			shim.fn[I_GET_FUNCTION_LIST] = (void *) C_GetFunctionList;
			shim.fn[I_GET_TOKEN_INFO] = (void *) shim_get_token_info;
			shim.fn[I_OPEN_SESSION] = (void *) shim_open_session;
			shim.fn[I_CLOSE_SESSION] = (void *) shim_close_session;
			shim.fn[I_CLOSE_ALL_SESSIONS] = (void *) shim_close_all_sessions;
			shim.fn[I_GET_SESSION_INFO] = (void *) shim_get_session_info;
			shim.fn[I_LOGIN] = (void *) shim_login;
			shim.fn[I_LOGOUT] = (void *) shim_logout;
		} else {
			real = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
	if (real == NULL) {
		return CKR_GENERAL_ERROR;
	}
	*list = &shim;
	return CKR_OK;
}
