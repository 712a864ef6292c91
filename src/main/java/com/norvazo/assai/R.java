package com.norvazo.assai;

/**
 * Identifiants des ressources compilées.
 */
public final class R {
    private R() { }

    public static final class color {
        public static int acc         = 0x7f060019;
        public static int acc_clair   = 0x7f06001a;
        public static int aide        = 0x7f06001d;
        public static int aide_clair  = 0x7f06001e;
        public static int bg          = 0x7f060025;
        public static int bg_clair    = 0x7f060026;
        public static int bg_vert     = 0x7f060027;
        public static int bg_vert_clair = 0x7f060028;
        public static int blanc       = 0x7f06002a;
        public static int blanc_clair = 0x7f06002b;
        public static int bord        = 0x7f06002c;
        public static int bord_clair  = 0x7f06002d;
        public static int bouton_gris = 0x7f06002e;
        public static int bouton_gris_clair = 0x7f06002f;
        public static int bouton_vert = 0x7f060030;
        public static int card        = 0x7f06003b;
        public static int card_clair  = 0x7f06003c;
        public static int err         = 0x7f060041;
        public static int err_clair   = 0x7f060042;
        public static int fond_icone  = 0x7f060045;
        public static int ia          = 0x7f06004a;
        public static int ia_clair    = 0x7f06004b;
        public static int indice      = 0x7f06004c;
        public static int indice_clair = 0x7f06004d;
        public static int mut         = 0x7f06005a;
        public static int mut_clair   = 0x7f06005b;
        public static int texte_doux  = 0x7f060072;
        public static int texte_doux_clair = 0x7f060073;
        public static int txt         = 0x7f060076;
        public static int txt_clair   = 0x7f060077;
        public static int warn        = 0x7f060078;
        public static int warn_clair  = 0x7f060079;

        private color() { }
    }

    public static final class drawable {
        public static int flag_en = 0x7f080061;
        public static int flag_es = 0x7f080062;
        public static int flag_fr = 0x7f080063;
        public static int flag_lt = 0x7f080064;
        public static int flag_pl = 0x7f080065;
        public static int flag_ru = 0x7f080066;
        public static int flag_zh = 0x7f080067;
        public static int ic_accueil = 0x7f080068;
        public static int ic_chevron_bas = 0x7f08006f;
        public static int ic_cloud = 0x7f080070;
        public static int ic_corbeille = 0x7f080071;
        public static int ic_editer = 0x7f080072;
        public static int ic_fleche   = 0x7f080073;
        public static int ic_globe     = 0x7f080074;
        public static int ic_info     = 0x7f080075;
        public static int ic_launcher_background = 0x7f080076;
        public static int ic_launcher_foreground = 0x7f080077;
        public static int ic_notif     = 0x7f080078;
        public static int ic_retour   = 0x7f080079;
        public static int ic_serveur  = 0x7f08007a;
        public static int ic_sortir   = 0x7f08007b;

        private drawable() { }
    }

    public static final class id {
        public static int accBeta          = 0x7f090006;
        public static int accCloudBadge    = 0x7f090007;
        public static int accCloudFleche   = 0x7f090008;
        public static int accCloudIco      = 0x7f090009;
        public static int accCloudTexte    = 0x7f09000a;
        public static int accCloudTitre    = 0x7f09000b;
        public static int accLogo          = 0x7f09000c;
        public static int accPriveFleche   = 0x7f09000d;
        public static int accPriveIco      = 0x7f09000e;
        public static int accPriveTexte    = 0x7f09000f;
        public static int accPriveTitre    = 0x7f090010;
        public static int accQuestion      = 0x7f090011;
        public static int accSlogan        = 0x7f090012;
        public static int accTexte         = 0x7f090013;
        public static int accTitre         = 0x7f090014;
        public static int accTitreLigne    = 0x7f090015;
        public static int adrLogo          = 0x7f09004b;
        public static int apCarteConf      = 0x7f09004e;
        public static int apCarteMaj       = 0x7f09004f;
        public static int apConf1          = 0x7f090050;
        public static int apConf2          = 0x7f090051;
        public static int apConf3          = 0x7f090052;
        public static int apConfTitre      = 0x7f090053;
        public static int apNorvaZo     = 0x7f090054;
        public static int apLogo           = 0x7f090055;
        public static int apMajMessage     = 0x7f090056;
        public static int apTitre          = 0x7f090057;
        public static int apVersion        = 0x7f090058;
        public static int bandeauMaj       = 0x7f09005a;
        public static int barreAccueil     = 0x7f09005b;
        public static int blocAdresse2     = 0x7f09005d;
        public static int btnAPropos       = 0x7f090060;
        public static int btnAccueilServeurs = 0x7f090061;
        public static int btnAideAdresse   = 0x7f090062;
        public static int btnAjouterServeur = 0x7f090063;
        public static int btnAnnulerAccueil = 0x7f090064;
        public static int btnAnnulerServeurs = 0x7f090065;
        public static int btnChangerServeur = 0x7f090066;
        public static int btnDeverrouiller = 0x7f090067;
        public static int btnEnregistrerAdresse = 0x7f090068;
        public static int btnFermerMaj    = 0x7f090069;
        public static int btnGarderQuandMeme = 0x7f09006a;
        public static int btnLangue       = 0x7f09006b;
        public static int btnPiedServeur  = 0x7f09006c;
        public static int btnPiedSortir   = 0x7f09006d;
        public static int btnReessayer     = 0x7f09006e;
        public static int btnRetourAPropos = 0x7f09006f;
        public static int btnRetourAdresse = 0x7f090070;
        public static int btnSupprimerServeur = 0x7f090071;
        public static int btnTester        = 0x7f090072;
        public static int btnVerifierMaj   = 0x7f090073;
        public static int btnVerrouServeur = 0x7f090074;
        public static int carCloud          = 0x7f090076;
        public static int carPrive          = 0x7f090077;
        public static int carteAdresse     = 0x7f090078;
        public static int champAdresse     = 0x7f09007a;
        public static int champAdresse2    = 0x7f09007b;
        public static int champNom         = 0x7f09007c;
        public static int chevLangue       = 0x7f09007f;
        public static int contenu           = 0x7f090084;
        public static int icoLangue        = 0x7f090098;
        public static int icoPied          = 0x7f090099;
        public static int icoPiedServeur   = 0x7f09009a;
        public static int icoPiedSortir    = 0x7f09009b;
        public static int lienAdresse2     = 0x7f0900a2;
        public static int lienCloud        = 0x7f0900a3;
        public static int lienContact      = 0x7f0900a4;
        public static int lienGuide        = 0x7f0900a5;
        public static int lienSite         = 0x7f0900a6;
        public static int lienTrouverNas   = 0x7f0900a7;
        public static int lienViePrivee    = 0x7f0900a8;
        public static int liensBas         = 0x7f0900a9;
        public static int listeMesServeurs = 0x7f0900ae;
        public static int listeServeurs    = 0x7f0900af;
        public static int piedPage          = 0x7f0900bc;
        public static int prefixeAdresse   = 0x7f0900bd;
        public static int prefixeAdresse2  = 0x7f0900be;
        public static int progression       = 0x7f0900c1;
        public static int racine            = 0x7f0900c2;
        public static int rafraichir       = 0x7f0900c4;
        public static int scrollAccueil     = 0x7f0900c9;
        public static int txtAdresseMessage = 0x7f0900fc;
        public static int txtAideAdresse    = 0x7f0900fd;
        public static int txtAideVpn        = 0x7f0900fe;
        public static int txtConnexion      = 0x7f0900ff;
        public static int txtErreurAdresse  = 0x7f090100;
        public static int txtLangue         = 0x7f090101;
        public static int txtMaj            = 0x7f090102;
        public static int txtMesServeurs   = 0x7f090103;
        public static int txtPiedApp       = 0x7f090104;
        public static int txtPiedPage      = 0x7f090105;
        public static int txtPiedServeur   = 0x7f090106;
        public static int txtPiedSortir    = 0x7f090107;
        public static int txtTitreAdresse  = 0x7f090108;
        public static int txtVersion        = 0x7f090109;
        public static int txtVersionAdresse = 0x7f09010a;
        public static int vueAPropos        = 0x7f090114;
        public static int vueAccueil        = 0x7f090115;
        public static int vueAdresse        = 0x7f090116;
        public static int vueConnexion     = 0x7f090117;
        public static int vueErreur        = 0x7f090118;
        public static int vueServeurs      = 0x7f090119;
        public static int vueVerrou       = 0x7f09011a;
        public static int webView            = 0x7f09011b;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() { }
    }

    public static final class string {
        public static int accueil              = 0x7f0e001b;
        public static int accueil_cloud_texte  = 0x7f0e001c;
        public static int accueil_cloud_titre  = 0x7f0e001d;
        public static int accueil_prive_texte  = 0x7f0e001e;
        public static int accueil_prive_titre  = 0x7f0e001f;
        public static int accueil_question     = 0x7f0e0020;
        public static int accueil_slogan       = 0x7f0e0021;
        public static int accueil_texte        = 0x7f0e0022;
        public static int adresse_1            = 0x7f0e0023;
        public static int adresse_2            = 0x7f0e0024;
        public static int adresse_2_exemple    = 0x7f0e0025;
        public static int adresse_bulle        = 0x7f0e0026;
        public static int adresse_bulle_nom    = 0x7f0e0027;
        public static int adresse_exemple      = 0x7f0e0028;
        public static int adresse_texte        = 0x7f0e0029;
        public static int adresse_titre        = 0x7f0e002a;
        public static int aide_vpn            = 0x7f0e002b;
        public static int annuler               = 0x7f0e002d;
        public static int app_name             = 0x7f0e002e;
        public static int apropos_titre        = 0x7f0e002f;
        public static int autoriser            = 0x7f0e0030;
        public static int batterie_texte      = 0x7f0e0031;
        public static int batterie_titre      = 0x7f0e0032;
        public static int beta                  = 0x7f0e0033;
        public static int bientot              = 0x7f0e0034;
        public static int changer_compte      = 0x7f0e003c;
        public static int changer_serveur    = 0x7f0e003d;
        public static int choisir_fichier    = 0x7f0e003e;
        public static int compte_ajouter      = 0x7f0e003f;
        public static int compte_choisir     = 0x7f0e0040;
        public static int compte_empreinte    = 0x7f0e0041;
        public static int compte_empreinte_note = 0x7f0e0042;
        public static int compte_garder       = 0x7f0e0043;
        public static int compte_mdp_garder   = 0x7f0e0044;
        public static int compte_mdp_titre    = 0x7f0e0045;
        public static int compte_modifier     = 0x7f0e0046;
        public static int compte_nom          = 0x7f0e0047;
        public static int compte_nouveau     = 0x7f0e0048;
        public static int compte_numero       = 0x7f0e0049;
        public static int compte_suppr_texte  = 0x7f0e004a;
        public static int compte_supprimer    = 0x7f0e004b;
        public static int conf_1                = 0x7f0e004c;
        public static int conf_2                = 0x7f0e004d;
        public static int conf_3                = 0x7f0e004e;
        public static int conf_titre            = 0x7f0e004f;
        public static int connexion_a           = 0x7f0e0051;
        public static int deverrouiller        = 0x7f0e0053;
        public static int dl_ko                  = 0x7f0e0054;
        public static int dl_ok                  = 0x7f0e0055;
        public static int ecoute_canal          = 0x7f0e0056;
        public static int ecoute_connecte      = 0x7f0e0057;
        public static int ecoute_pret           = 0x7f0e0058;
        public static int ecoute_reconnexion   = 0x7f0e0059;
        public static int ecoute_refuse         = 0x7f0e005a;
        public static int empreinte_activer    = 0x7f0e005b;
        public static int empreinte_ouvrir     = 0x7f0e005c;
        public static int en_savoir_plus         = 0x7f0e005d;
        public static int enregistrer            = 0x7f0e005e;
        public static int err_https              = 0x7f0e005f;
        public static int err_incomplete        = 0x7f0e0060;
        public static int err_memes              = 0x7f0e0061;
        public static int err_schema             = 0x7f0e0062;
        public static int err_vide               = 0x7f0e0063;
        public static int erreur_texte          = 0x7f0e0064;
        public static int erreur_titre          = 0x7f0e0065;
        public static int fermer                 = 0x7f0e0066;
        public static int garder_bouton         = 0x7f0e006e;
        public static int garder_texte          = 0x7f0e006f;
        public static int garder_titre          = 0x7f0e0070;
        public static int imprimer_ko            = 0x7f0e0074;
        public static int langue_auto            = 0x7f0e0075;
        public static int langue_titre           = 0x7f0e0076;
        public static int lien_adresse_2         = 0x7f0e0077;
        public static int lien_contact           = 0x7f0e0078;
        public static int lien_guide             = 0x7f0e0079;
        public static int lien_site              = 0x7f0e007a;
        public static int lien_trouver_nas       = 0x7f0e007b;
        public static int lien_vie_privee        = 0x7f0e007c;
        public static int maj_a_jour            = 0x7f0e007d;
        public static int maj_dispo               = 0x7f0e007e;
        public static int maj_en_cours          = 0x7f0e007f;
        public static int maj_erreur            = 0x7f0e0080;
        public static int maj_texte             = 0x7f0e0081;
        public static int maj_verifier           = 0x7f0e0082;
        public static int mes_serveurs          = 0x7f0e0083;
        public static int modifier               = 0x7f0e0084;
        public static int nom_repris             = 0x7f0e0085;
        public static int ntfy_fdroid           = 0x7f0e0086;
        public static int ntfy_texte            = 0x7f0e0087;
        public static int ntfy_titre             = 0x7f0e0088;
        public static int par_norvazo         = 0x7f0e0089;
        public static int pied_serveurs         = 0x7f0e008a;
        public static int pied_sortir            = 0x7f0e008b;
        public static int plus_tard               = 0x7f0e008c;
        public static int pousse_canal           = 0x7f0e008d;
        public static int pousse_nouveau        = 0x7f0e008e;
        public static int pousse_sans_ntfy      = 0x7f0e008f;
        public static int prefixe_aide           = 0x7f0e0090;
        public static int reessayer              = 0x7f0e0091;
        public static int retour                  = 0x7f0e0092;
        public static int se_connecter           = 0x7f0e0093;
        public static int se_deconnecter       = 0x7f0e0094;
        public static int se_deconnecter_question = 0x7f0e0095;
        public static int serveur_ajouter       = 0x7f0e0097;
        public static int serveur_ajouter_plus  = 0x7f0e0098;
        public static int serveur_modifier      = 0x7f0e0099;
        public static int serveur_nom            = 0x7f0e009a;
        public static int serveur_nom_exemple    = 0x7f0e009b;
        public static int serveur_nouveau       = 0x7f0e009c;
        public static int serveur_supprimer     = 0x7f0e009d;
        public static int serveurs_texte         = 0x7f0e009e;
        public static int serveurs_titre         = 0x7f0e009f;
        public static int suppr_texte           = 0x7f0e00a1;
        public static int suppr_titre           = 0x7f0e00a2;
        public static int supprimer              = 0x7f0e00a3;
        public static int test_en_cours         = 0x7f0e00a4;
        public static int tester                 = 0x7f0e00a5;
        public static int tester_seulement       = 0x7f0e00a6;
        public static int v_code                 = 0x7f0e00a7;
        public static int v_echec                 = 0x7f0e00a8;
        public static int v_inconnue               = 0x7f0e00a9;
        public static int v_ok                    = 0x7f0e00aa;
        public static int v_ok2                    = 0x7f0e00ab;
        public static int v_pas_assai            = 0x7f0e00ac;
        public static int v_pas_reponse          = 0x7f0e00ad;
        public static int v_refuse               = 0x7f0e00ae;
        public static int v_ssl                   = 0x7f0e00af;
        public static int v_timeout              = 0x7f0e00b0;
        public static int verrou_texte         = 0x7f0e00b1;
        public static int verrou_titre          = 0x7f0e00b2;
        public static int version_beta          = 0x7f0e00b3;

        private string() { }
    }

    public static final class style {
        public static int Theme_AssoAI = 0x7f0f010a;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;

        private xml() { }
    }
}
