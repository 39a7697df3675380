package cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the remote-boot service's server, which can't be had here. Accounts are given as
 * "email:password" or "email:password:code" (a code means two-factor). It checks passwords and
 * codes, issues, rotates and forgets refresh tokens, keeps the connected agents, and takes the
 * operator's calls: wake a host, revoke an account, drop its connections.
 */
public final class WolServer {
    /** A connected agent: the native library's end of the connection. */
    public interface Agent {
        void send(String eventJson);
    }

    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<Agent, String> agents = new LinkedHashMap<>();

    public WolServer(String... accounts) {
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            this.accounts.put(parts[0], parts);
        }
    }

    public synchronized String login(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null || account.length < 2 || !account[1].equals(password)) {
            return json("status", "error", "message", "이메일 또는 비밀번호가 올바르지 않습니다");
        }
        if (account.length < 3) {
            return issue(email);
        }
        String challenge = UUID.randomUUID().toString();
        challenges.put(challenge, email);
        return json("status", "2fa", "email", email, "challenge", challenge);
    }

    public synchronized String verifyTwoFactor(String session, String challenge, String code) {
        String email = challenges.remove(challenge);
        if (email == null || !email.equals(session)) {
            return json("status", "error", "message", "인증 세션이 만료되었습니다");
        }
        if (!accounts.get(email)[2].equals(code)) {
            return json("status", "error", "message", "인증 코드가 올바르지 않습니다");
        }
        return issue(email);
    }

    public synchronized void logout(String refresh) {
        tokens.remove(refresh);
    }

    /** The old token is spent: the agent gets a new one, then the connected state. */
    public synchronized void connect(String refresh, Agent agent) {
        String email = tokens.remove(refresh);
        if (email == null) {
            agent.send(json("type", "revoked", "error", "로그인 정보가 유효하지 않습니다"));
            return;
        }
        String rotated = newToken(email);
        agents.put(agent, email);
        agent.send(json("type", "credential", "refresh", rotated));
        agent.send(json("type", "state", "connected", true));
    }

    public synchronized void disconnect(Agent agent) {
        agents.remove(agent);
    }

    /** Returns how many agents of the account got the request. */
    public synchronized int wake(String email, String hostId, String mac, String requestId) {
        List<Agent> reached = agentsOf(email);
        for (Agent agent : reached) {
            agent.send(json("type", "wake", "hostId", hostId, "mac", mac, "requestId", requestId));
        }
        return reached.size();
    }

    /** Forgets every token of the account and tells its agents. */
    public synchronized int revoke(String email) {
        tokens.values().removeIf(email::equals);
        List<Agent> reached = agentsOf(email);
        for (Agent agent : reached) {
            agents.remove(agent);
            agent.send(json("type", "revoked", "error", "관리자가 로그인을 해제했습니다"));
        }
        return reached.size();
    }

    /** Cuts the account's connections; each agent is told, and connects again. */
    public synchronized int drop(String email) {
        List<Agent> reached = agentsOf(email);
        for (Agent agent : reached) {
            agent.send(json("type", "state", "connected", false, "error", "서버가 연결을 끊었습니다"));
            agent.send(json("type", "state", "connected", true));
        }
        return reached.size();
    }

    private List<Agent> agentsOf(String email) {
        List<Agent> found = new ArrayList<>();
        agents.forEach((agent, owner) -> {
            if (owner.equals(email)) {
                found.add(agent);
            }
        });
        return found;
    }

    private String issue(String email) {
        return json("status", "ok", "email", email, "refresh", newToken(email));
    }

    private String newToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    private static String json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
